/*
 * Returns the id of a newly created interaction, sending it between nodes as a single string and
 * rendering it to clients as an object with one interaction_id field.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;

public class InteractionCreateResponse extends ActionResponse implements ToXContentObject {

    private final String id;

    public InteractionCreateResponse(String id) { this.id = id; }

    /**
     * Decodes the reply on the receiving node; the action class references this constructor to
     * build responses.
     */
    public InteractionCreateResponse(StreamInput in) throws IOException {
        super(in);
        this.id = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(id);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        return builder.startObject()
                .field("interaction_id", id)
                .endObject();
    }

    public String interactionId() { return id; }
}
