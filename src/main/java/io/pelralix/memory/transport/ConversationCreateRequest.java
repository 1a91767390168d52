/*
 * Holds the input for creating a conversation set and moves it between nodes: a scope, an optional
 * name and application type, and string metadata. Null arguments become defaults at construction
 * so writeTo never sees a null scope or map, and validate accepts every request.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;
import java.util.Map;

/**
 * Create a conversation set. Name and application type are optional.
 */
public class ConversationCreateRequest extends ActionRequest {

    private final MemoryScope scope;
    private final String name;
    private final String applicationType;
    private final Map<String, String> additionalInfo;

    public ConversationCreateRequest(MemoryScope scope, String name, String applicationType,
            Map<String, String> additionalInfo) {
        // A null scope is replaced with one built from five nulls, so scope.writeTo always has an
        // object.
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.name = name;
        this.applicationType = applicationType;
        // Map.copyOf gives an immutable snapshot and throws NullPointerException on a null key or
        // value; a null map becomes empty.
        this.additionalInfo = additionalInfo == null ? Map.of() : Map.copyOf(additionalInfo);
    }

    public ConversationCreateRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = new MemoryScope(in);
        // Name and application type use optional-string encoding because either may be null, and
        // they are read in the order writeTo writes them.
        this.name = in.readOptionalString();
        this.applicationType = in.readOptionalString();
        this.additionalInfo = in.readMap(StreamInput::readString, StreamInput::readString);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        out.writeOptionalString(name);
        out.writeOptionalString(applicationType);
        out.writeMap(additionalInfo, (w, v) -> w.writeString(v), (w, v) -> w.writeString(v));
    }

    @Override
    public ActionRequestValidationException validate() {
        return null;
    }

    public MemoryScope scope() {
        return scope;
    }

    public String name() {
        return name;
    }

    public String applicationType() {
        return applicationType;
    }

    public Map<String, String> additionalInfo() {
        return additionalInfo;
    }
}
