/*
 * Carries the scope and the id of the conversation set to delete between nodes. Construction fills
 * in a default scope when none is given, and validate rejects a null or blank id before the action
 * runs.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;

/** Delete a conversation set ({@code conversation_delete}). */
public class ConversationDeleteRequest extends ActionRequest {

    private final MemoryScope scope;
    private final String conversationId;

    public ConversationDeleteRequest(MemoryScope scope, String conversationId) {
        // A null scope becomes one built from five nulls so writeTo can always serialize it.
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.conversationId = conversationId;
    }

    public ConversationDeleteRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = new MemoryScope(in);
        this.conversationId = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        out.writeString(conversationId);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        // isBlank also treats an id made only of whitespace, such as two spaces, as missing; the
        // error is returned, not thrown.
        if (conversationId == null || conversationId.isBlank()) {
            e = ValidateActions.addValidationError("conversation id is required", e);
        }
        return e;
    }

    public MemoryScope scope() {
        return scope;
    }

    public String conversationId() {
        return conversationId;
    }
}
