/*
 * Carries everything needed to add one interaction to a conversation: the memory scope,
 * conversation id, input, prompt template, response, origin, string metadata, an optional parent
 * interaction id and an optional trace number. The stream constructor and writeTo form a pair
 * whose field order must match exactly, with the scope written first after the base request
 * fields. validate checks only the conversation id; every other field may be absent.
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

/** Creates one interaction in a conversation. */
public class InteractionCreateRequest extends ActionRequest {

    private final MemoryScope scope;
    private final String conversationId;
    private final String input;
    private final String promptTemplate;
    private final String response;
    private final String origin;
    private final Map<String, String> additionalInfo;
    private final String parentInteractionId;
    private final Integer traceNumber;

    public InteractionCreateRequest(MemoryScope scope, String conversationId, String input,
                                    String promptTemplate, String response, String origin,
                                    Map<String, String> additionalInfo,
                                    String parentInteractionId, Integer traceNumber) {
        // A missing scope becomes an all-null MemoryScope, so scope is never null and writeTo can
        // serialize it without a check.
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.conversationId = conversationId;
        this.input = input;
        this.promptTemplate = promptTemplate;
        this.response = response;
        this.origin = origin;
        // Null metadata becomes an empty map. Otherwise Map.copyOf takes an unmodifiable snapshot,
        // so later changes to the caller's map are not seen, and it throws if any key or value is
        // null.
        this.additionalInfo = additionalInfo == null ? Map.of() : Map.copyOf(additionalInfo);
        this.parentInteractionId = parentInteractionId;
        this.traceNumber = traceNumber;
    }

    public InteractionCreateRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = new MemoryScope(in);
        this.conversationId = in.readString();
        this.input = in.readOptionalString();
        this.promptTemplate = in.readOptionalString();
        this.response = in.readOptionalString();
        this.origin = in.readOptionalString();
        this.additionalInfo = in.readMap(StreamInput::readString, StreamInput::readString);
        this.parentInteractionId = in.readOptionalString();
        // traceNumber is a boxed Integer so that an absent value stays null across the wire
        // through the optional int encoding.
        this.traceNumber = in.readOptionalInt();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        out.writeString(conversationId);
        out.writeOptionalString(input);
        out.writeOptionalString(promptTemplate);
        out.writeOptionalString(response);
        out.writeOptionalString(origin);
        out.writeMap(additionalInfo, StreamOutput::writeString, StreamOutput::writeString);
        out.writeOptionalString(parentInteractionId);
        out.writeOptionalInt(traceNumber);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Errors accumulate on e through addValidationError, and returning null means the request
        // passed. A blank id such as three spaces fails the same way as null.
        ActionRequestValidationException e = null;
        if (conversationId == null || conversationId.isBlank()) {
            e = ValidateActions.addValidationError("conversation id is required", e);
        }
        return e;
    }

    public MemoryScope scope() { return scope; }
    public String conversationId() { return conversationId; }
    public String input() { return input; }
    public String promptTemplate() { return promptTemplate; }
    public String response() { return response; }
    public String origin() { return origin; }
    public Map<String, String> additionalInfo() { return additionalInfo; }
    public String parentInteractionId() { return parentInteractionId; }
    public Integer traceNumber() { return traceNumber; }
}
