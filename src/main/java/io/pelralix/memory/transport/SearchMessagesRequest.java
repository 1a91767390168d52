/*
 * Carries a memory scope, the target conversation id and an optional search source to the message
 * search handler. Fields travel in the order scope, conversation id, source, and the stream
 * constructor must read them in that same order. The id is written as a plain string, so it must
 * be non-null before the request is sent.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.search.builder.SearchSourceBuilder;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;

/**
 * Scoped search request for one conversation's messages. The conversation id
 * is required; {@code source} is optional.
 */
public class SearchMessagesRequest extends ActionRequest {
    private final MemoryScope scope;
    private final String conversationId;
    private final SearchSourceBuilder source;

    public SearchMessagesRequest(MemoryScope scope, String conversationId, SearchSourceBuilder source) {
        // A null scope becomes a scope of five nulls, so writeTo can always serialize it.
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.conversationId = conversationId;
        this.source = source;
    }

    public SearchMessagesRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = new MemoryScope(in);
        this.conversationId = in.readString();
        this.source = in.readOptionalWriteable(SearchSourceBuilder::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        out.writeString(conversationId);
        out.writeOptionalWriteable(source);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        // Rejects null, empty and whitespace-only ids; for example, "  " is refused because
        // isBlank ignores whitespace. A valid id leaves e null, which means the request passes.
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

    public SearchSourceBuilder source() {
        return source;
    }
}
