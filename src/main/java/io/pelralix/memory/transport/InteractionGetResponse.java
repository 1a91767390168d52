/*
 * Wraps a MessageRecord that may be absent. On the wire it uses the optional-writeable encoding so
 * a missing record survives the round trip, and when rendered it either delegates to the record or
 * emits a not-found marker.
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

public class InteractionGetResponse extends ActionResponse implements ToXContentObject {

    private final MessageRecord message;

    public InteractionGetResponse(MessageRecord message) { this.message = message; }

    public InteractionGetResponse(StreamInput in) throws IOException {
        super(in);
        this.message = in.readOptionalWriteable(MessageRecord::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalWriteable(message);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // With no record the output is an object holding only found set to false; otherwise the
        // record writes its own complete object.
        if (message == null) {
            return builder.startObject().field("found", false).endObject();
        }
        return message.toXContent(builder, params);
    }

    public MessageRecord message() { return message; }
}
