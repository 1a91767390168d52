/*
 * Returns the id of a written memory, sent as an optional string and rendered as a single
 * memory_id field.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;

public class MemoryWriteResponse extends ActionResponse implements ToXContentObject {

    private final String memoryId;

    public MemoryWriteResponse(String memoryId) {
        this.memoryId = memoryId;
    }

    public MemoryWriteResponse(StreamInput in) throws IOException {
        super(in);
        // The optional read pairs with writeOptionalString, so a null id crosses the wire intact.
        this.memoryId = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(memoryId);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Builds the whole object in one chain, producing a JSON object whose only key is
        // memory_id.
        return builder.startObject()
            .field("memory_id", memoryId)
            .endObject();
    }

    public String memoryId() {
        return memoryId;
    }
}
