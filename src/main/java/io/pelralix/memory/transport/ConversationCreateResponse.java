/*
 * Returns the id of a new conversation set, sent as one string and shown to callers under the
 * conversation_id key.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;

/** Returns the generated conversation set id. */
public class ConversationCreateResponse extends ActionResponse implements ToXContentObject {

    private final String id;

    public ConversationCreateResponse(String id) {
        this.id = id;
    }

    public ConversationCreateResponse(StreamInput in) throws IOException {
        super(in);
        this.id = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Unlike the optional strings in the requests, the id is written without a presence flag,
        // so the stream constructor's readString expects a string always to be there.
        out.writeString(id);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        return builder.startObject().field("conversation_id", id).endObject();
    }

    public String conversationId() {
        return id;
    }
}
