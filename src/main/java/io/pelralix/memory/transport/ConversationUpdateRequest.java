/*
 * Carries the scope, target id, optional new name and string metadata for updating a conversation
 * set between nodes. The constructor defaults a null scope and a null map. writeTo sends the
 * fields in one fixed order that the stream constructor mirrors, and validate checks only that an
 * id is present.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;
import java.util.Map;

/** Update a conversation set's name/additionalInfo ({@code conversation_update}). */
public class ConversationUpdateRequest extends ActionRequest {

    private final MemoryScope scope;
    private final String conversationId;
    private final String name;
    private final Map<String, String> additionalInfo;

    public ConversationUpdateRequest(MemoryScope scope, String conversationId, String name,
            Map<String, String> additionalInfo) {
        // A default scope of five nulls keeps scope.writeTo from receiving null.
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.conversationId = conversationId;
        this.name = name;
        // Map.copyOf freezes the map and throws NullPointerException on null keys or values; a
        // null map becomes empty, so on the wire no metadata and empty metadata look the same.
        this.additionalInfo = additionalInfo == null ? Map.of() : Map.copyOf(additionalInfo);
    }

    public ConversationUpdateRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = new MemoryScope(in);
        this.conversationId = in.readString();
        // The name is optional on the wire, so an update may carry no name at all and reads back
        // as null.
        this.name = in.readOptionalString();
        this.additionalInfo = in.readMap(StreamInput::readString, StreamInput::readString);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        out.writeString(conversationId);
        out.writeOptionalString(name);
        out.writeMap(additionalInfo, (w, v) -> w.writeString(v), (w, v) -> w.writeString(v));
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        // Only the id is checked; an update with no name and an empty map still passes.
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

    public String name() {
        return name;
    }

    public Map<String, String> additionalInfo() {
        return additionalInfo;
    }
}
