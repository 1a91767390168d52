/*
 * Holds one row of embedding usage counters, keyed by model, provider, egress kind and destination
 * plus a boolean flag, and moves it between nodes and into JSON. The stream constructor reads the
 * nine components in the exact order writeTo writes them.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;

/** One embedding-usage row: counters per model, provider and egress destination. */
public record EmbeddingUsageRow(String model, String provider, String egressKind, String destination,
        boolean leftBoundary, long calls, long items, long tokens, long bytes) implements Writeable, ToXContentObject {

    public EmbeddingUsageRow(StreamInput in) throws IOException {
        this(in.readOptionalString(), in.readOptionalString(), in.readString(), in.readString(), in.readBoolean(),
                in.readVLong(), in.readVLong(), in.readVLong(), in.readVLong());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Model and provider may be null, so they use optional-string encoding; egress kind and
        // destination are written without a presence flag.
        out.writeOptionalString(model);
        out.writeOptionalString(provider);
        out.writeString(egressKind);
        out.writeString(destination);
        out.writeBoolean(leftBoundary);
        // The four counters use variable-length longs, meant for non-negative values, so small
        // counts take few bytes.
        out.writeVLong(calls);
        out.writeVLong(items);
        out.writeVLong(tokens);
        out.writeVLong(bytes);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        // A null model or provider is left out of the JSON rather than written as null.
        if (model != null) {
            builder.field("model", model);
        }
        if (provider != null) {
            builder.field("provider", provider);
        }
        builder.field("egress_kind", egressKind);
        builder.field("destination", destination);
        // The flag's JSON key is left_trust_boundary, not the component name.
        builder.field("left_trust_boundary", leftBoundary);
        builder.field("calls", calls);
        builder.field("items", items);
        builder.field("tokens", tokens);
        builder.field("bytes", bytes);
        return builder.endObject();
    }
}
