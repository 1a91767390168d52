/*
 * Carries one index's name, kind, optional model, document count and store size in bytes, and
 * either moves it between nodes in the binary stream format or renders it as a JSON-style object.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;

/** Per-index storage + doc-count usage. */
public record IndexUsage(String index, String kind, String model, long docs, long storeBytes)
        implements Writeable, ToXContentObject {

    /**
     * Reads the fields in exactly the order writeTo writes them; model is the only optional one,
     * so a null model round-trips.
     */
    public IndexUsage(StreamInput in) throws IOException {
        this(in.readString(), in.readString(), in.readOptionalString(), in.readVLong(), in.readVLong());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(index);
        out.writeString(kind);
        out.writeOptionalString(model);
        out.writeVLong(docs);
        out.writeVLong(storeBytes);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("index", index);
        builder.field("kind", kind);
        // A null model is left out of the rendered object rather than written as null.
        if (model != null) builder.field("model", model);
        builder.field("docs", docs);
        builder.field("store_bytes", storeBytes);
        return builder.endObject();
    }
}
