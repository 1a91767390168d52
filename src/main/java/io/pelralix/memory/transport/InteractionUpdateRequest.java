/*
 * Identifies a stored message by id within a memory scope and carries an optional new response
 * text plus string metadata for it. writeTo and the stream constructor both stream the base
 * fields, scope, id, response and metadata in that order, and validate only insists on a non-blank
 * message id.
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

public class InteractionUpdateRequest extends ActionRequest {

    private final MemoryScope scope;
    private final String messageId;
    private final String response;
    private final Map<String, String> additionalInfo;

    public InteractionUpdateRequest(MemoryScope scope, String messageId, String response,
                                    Map<String, String> additionalInfo) {
        // A null scope is replaced by an all-null MemoryScope so it can always be written.
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.messageId = messageId;
        this.response = response;
        // Null metadata becomes an empty map. A non-null map is copied into an unmodifiable map,
        // which throws on null keys or values. The empty map still serializes as a map with zero
        // entries.
        this.additionalInfo = additionalInfo == null ? Map.of() : Map.copyOf(additionalInfo);
    }

    public InteractionUpdateRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = new MemoryScope(in);
        this.messageId = in.readString();
        this.response = in.readOptionalString();
        this.additionalInfo = in.readMap(StreamInput::readString, StreamInput::readString);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        out.writeString(messageId);
        out.writeOptionalString(response);
        out.writeMap(additionalInfo, StreamOutput::writeString, StreamOutput::writeString);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        if (messageId == null || messageId.isBlank()) {
            e = ValidateActions.addValidationError("message id is required", e);
        }
        return e;
    }

    public MemoryScope scope() { return scope; }
    public String messageId() { return messageId; }
    public String response() { return response; }
    public Map<String, String> additionalInfo() { return additionalInfo; }
}
