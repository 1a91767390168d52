/*
 * Names a parent interaction whose traces are wanted, together with the memory scope, and
 * serializes both after the base request fields. The parent id is the only required input;
 * validate rejects it when it is null or blank.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;

public class InteractionTracesRequest extends ActionRequest {

    private final MemoryScope scope;
    private final String parentInteractionId;

    public InteractionTracesRequest(MemoryScope scope, String parentInteractionId) {
        // An absent scope becomes an all-null MemoryScope, which keeps scope non-null for writeTo.
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.parentInteractionId = parentInteractionId;
    }

    public InteractionTracesRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = new MemoryScope(in);
        this.parentInteractionId = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        // The parent id is written as a required string, matching the readString in the stream
        // constructor.
        out.writeString(parentInteractionId);
    }

    @Override
    public ActionRequestValidationException validate() {
        // A null return means the request is valid.
        ActionRequestValidationException e = null;
        if (parentInteractionId == null || parentInteractionId.isBlank()) {
            e = ValidateActions.addValidationError("parent interaction id is required", e);
        }
        return e;
    }

    public MemoryScope scope() { return scope; }
    public String parentInteractionId() { return parentInteractionId; }
}
