/*
 * Transports a list of message records and renders them as JSON, with a count field ahead of the
 * messages array. Each record serializes and renders itself, so this class only frames the list.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.memory.model.MessageRecord;

import java.io.IOException;
import java.util.List;

/**
 * Flat listing of message records, rendered with their count.
 */
public class MessageListResponse extends ActionResponse implements ToXContentObject {
    private final List<MessageRecord> messages;

    public MessageListResponse(List<MessageRecord> messages) {
        // Null becomes an empty list; otherwise the list is copied immutably, so the count and the
        // array always match what was passed in at construction.
        this.messages = messages == null ? List.of() : List.copyOf(messages);
    }

    public MessageListResponse(StreamInput in) throws IOException {
        super(in);
        this.messages = in.readList(MessageRecord::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeList(messages);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        // count is the list size at render time; for example, three records give count 3, followed
        // by three array elements.
        builder.field("count", messages.size());
        builder.startArray("messages");
        for (MessageRecord r : messages) {
            r.toXContent(builder, params);
        }
        builder.endArray();
        return builder.endObject();
    }

    public List<MessageRecord> messages() {
        return messages;
    }
}
