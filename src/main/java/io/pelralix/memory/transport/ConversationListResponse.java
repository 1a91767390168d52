/*
 * Returns the conversation set metas found for a listing, as a list on the wire and as a JSON
 * object with a count and a conversations array. Each element serializes itself, both through
 * writeList and through its own toXContent.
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
import java.util.List;

/** Returns conversation-set metas in the caller's scope. */
public class ConversationListResponse extends ActionResponse implements ToXContentObject {

    private final List<ConversationMetaView> conversations;

    public ConversationListResponse(List<ConversationMetaView> conversations) {
        // List.copyOf makes an immutable copy and throws NullPointerException on a null element; a
        // null list becomes empty, so count is then 0.
        this.conversations = conversations == null ? List.of() : List.copyOf(conversations);
    }

    public ConversationListResponse(StreamInput in) throws IOException {
        super(in);
        this.conversations = in.readList(ConversationMetaView::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeList(conversations);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        // count is just the number of metas carried here, computed from the list rather than sent
        // separately on the wire.
        builder.field("count", conversations.size());
        builder.startArray("conversations");
        for (ConversationMetaView r : conversations) {
            r.toXContent(builder, params);
        }
        builder.endArray();
        return builder.endObject();
    }

    public List<ConversationMetaView> conversations() {
        return conversations;
    }
}
