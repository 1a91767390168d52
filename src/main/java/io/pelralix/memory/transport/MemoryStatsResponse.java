/*
 * Carries the embedding mode, vector dimension and the semantic and multimodal flags between
 * nodes, and renders them as a nested JSON object. The stream constructor reads the fields in the
 * exact order writeTo writes them, so any added field must go into both at the same position.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;

/**
 * The active embedding mode and dimension, rendered under the {@code embedding} key.
 */
public class MemoryStatsResponse extends ActionResponse implements ToXContentObject {

    private final String embeddingMode;
    private final int dimension;
    private final boolean semantic;
    private final boolean multimodal;

    public MemoryStatsResponse(String embeddingMode, int dimension, boolean semantic, boolean multimodal) {
        this.embeddingMode = embeddingMode;
        this.dimension = dimension;
        this.semantic = semantic;
        this.multimodal = multimodal;
    }

    public MemoryStatsResponse(StreamInput in) throws IOException {
        super(in);
        // readString is not optional, so the sender must supply a non-null mode; writeTo uses the
        // matching writeString.
        this.embeddingMode = in.readString();
        this.dimension = in.readVInt();
        this.semantic = in.readBoolean();
        this.multimodal = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(embeddingMode);
        out.writeVInt(dimension);
        out.writeBoolean(semantic);
        out.writeBoolean(multimodal);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        // Every figure sits under an inner embedding object, so a client reads them as
        // embedding.mode, embedding.dimension and so on; the two endObject calls close the inner
        // object and then the outer one.
        builder.startObject("embedding");
        builder.field("mode", embeddingMode);
        builder.field("dimension", dimension);
        builder.field("semantic", semantic);
        builder.field("multimodal", multimodal);
        builder.endObject();
        builder.endObject();
        return builder;
    }

    public String embeddingMode() {
        return embeddingMode;
    }

    public int dimension() {
        return dimension;
    }

    public boolean semantic() {
        return semantic;
    }

    public boolean multimodal() {
        return multimodal;
    }
}
