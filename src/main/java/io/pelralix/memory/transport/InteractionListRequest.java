/*
 * Requests one page of a conversation's interactions within a memory scope, using from as the
 * starting offset and size as the page length. The main constructor normalizes the paging input,
 * while the stream constructor takes the values as the sender wrote them.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;

public class InteractionListRequest extends ActionRequest {
    /**
     * Page length used whenever the caller passes zero or a negative size.
     */
    public static final int DEFAULT_SIZE = 50;

    private final String conversationId;
    private final MemoryScope scope;
    private final int from;
    private final int size;

    public InteractionListRequest(MemoryScope scope, String conversationId, int from, int size) {
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.conversationId = conversationId;
        // For example, from -5 and size 0 become from 0 and size 50, while from 10 and size 20
        // stay as given.
        this.from = Math.max(0, from);
        this.size = size <= 0 ? DEFAULT_SIZE : size;
    }

    public InteractionListRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = new MemoryScope(in);
        this.conversationId = in.readString();
        // The paging values use the variable-length int encoding, in the same order writeTo emits
        // them.
        this.from = in.readVInt();
        this.size = in.readVInt();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        out.writeString(conversationId);
        out.writeVInt(from);
        out.writeVInt(size);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        if (conversationId == null || conversationId.isBlank()) {
            e = ValidateActions.addValidationError("conversation id is required", e);
        }
        return e;
    }

    public String conversationId() { return conversationId; }
    public MemoryScope scope() { return scope; }
    public int from() { return from; }
    public int size() { return size; }
}
