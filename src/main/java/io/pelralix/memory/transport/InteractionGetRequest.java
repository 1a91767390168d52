/*
 * Asks for one stored message by its id within a memory scope. It writes the scope and then the id
 * after the base request fields, and validation rejects the request when the id is null or blank.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;

public class InteractionGetRequest extends ActionRequest {

    private final MemoryScope scope;
    private final String messageId;

    public InteractionGetRequest(MemoryScope scope, String messageId) {
        // A null scope is replaced with an all-null MemoryScope so serialization never has to
        // branch on it.
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.messageId = messageId;
    }

    public InteractionGetRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = new MemoryScope(in);
        this.messageId = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        out.writeString(messageId);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Returns null when valid; a null or whitespace-only id adds one error.
        ActionRequestValidationException e = null;
        if (messageId == null || messageId.isBlank()) {
            e = ValidateActions.addValidationError("message id is required", e);
        }
        return e;
    }

    public MemoryScope scope() { return scope; }
    public String messageId() { return messageId; }
}
