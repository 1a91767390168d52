/*
 * Carries a single acknowledged flag back to callers of conversation update and delete. On the
 * wire it is one boolean, and as JSON it is an object with an acknowledged field.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;

/** Acknowledgement for conversation update/delete. */
public class ConversationAckResponse extends ActionResponse implements ToXContentObject {

    private final boolean acknowledged;

    public ConversationAckResponse(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public ConversationAckResponse(StreamInput in) throws IOException {
        super(in);
        // Reads the flag from the same slot that writeTo writes it to; the two must stay in step
        // or replies decode wrongly.
        this.acknowledged = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeBoolean(acknowledged);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        return builder.startObject().field("acknowledged", acknowledged).endObject();
    }

    public boolean acknowledged() {
        return acknowledged;
    }
}
