/*
 * Wraps the looked-up conversation set meta, which is null when nothing was found. The stream form
 * uses optional writeable encoding with a presence flag, and the JSON form is either the meta's
 * own object or a found-false marker.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.memory.model.ConversationMetaView;

import java.io.IOException;

/** Returns one conversation set meta, or a not-found marker. */
public class ConversationGetResponse extends ActionResponse implements ToXContentObject {

    private final ConversationMetaView conversation;

    public ConversationGetResponse(ConversationMetaView conversation) {
        this.conversation = conversation;
    }

    public ConversationGetResponse(StreamInput in) throws IOException {
        super(in);
        this.conversation = in.readOptionalWriteable(ConversationMetaView::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalWriteable(conversation);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // A null meta yields an object holding only found set to false; otherwise the meta writes
        // its own object and no found field is added here.
        if (conversation == null) {
            return builder.startObject().field("found", false).endObject();
        }
        return conversation.toXContent(builder, params);
    }

    public ConversationMetaView conversation() {
        return conversation;
    }
}
