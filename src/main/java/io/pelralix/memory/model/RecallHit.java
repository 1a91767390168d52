/*
 * Pairs a memory with its recall score and a map of named score components, for transport between
 * nodes and for the response body.
 */
package io.pelralix.memory.model;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;

public record RecallHit(MemoryRecord memory, float score, Map<String, Float> components)
        implements Writeable, ToXContentObject {

    public static final String SCORE = "score";
    public static final String COMPONENTS = "components";

    public RecallHit(StreamInput in) throws IOException {
        // Arguments are evaluated left to right, so memory, score and components are read in the
        // order writeTo writes them; the memory comes back without its vector, as the record's
        // stream form never carries one.
        this(new MemoryRecord(in), in.readFloat(), in.readMap(StreamInput::readString, StreamInput::readFloat));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        memory.writeTo(out);
        out.writeFloat(score);
        out.writeMap(components, (o, k) -> o.writeString(k), (o, v) -> o.writeFloat(v));
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // The body holds only the id, text, fact type, score, tags and components; scope, triples,
        // embedding and times are left out, and empty tags or components are omitted.
        builder.startObject();
        builder.field("id", memory.id());
        builder.field(MemoryRecord.MEMORY, memory.memory());
        builder.field(MemoryRecord.FACT_TYPE, memory.factType().toWire());
        builder.field(SCORE, score);
        if (!memory.tags().isEmpty()) {
            builder.startObject(MemoryRecord.TAGS);
            for (Map.Entry<String, String> e : memory.tags().entrySet()) {
                builder.field(e.getKey(), e.getValue());
            }
            builder.endObject();
        }
        if (!components.isEmpty()) {
            builder.startObject(COMPONENTS);
            for (Map.Entry<String, Float> e : components.entrySet()) {
                builder.field(e.getKey(), e.getValue());
            }
            builder.endObject();
        }
        return builder.endObject();
    }
}
