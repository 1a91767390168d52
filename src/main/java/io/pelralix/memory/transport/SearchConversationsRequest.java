/*
 * Carries a memory scope and an optional search source to the conversation search handler. The
 * scope is always written, so it must never be null, and the constructor guarantees this.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.search.builder.SearchSourceBuilder;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;

/**
 * Scoped search request over conversations; a null scope becomes an empty
 * scope and {@code source} is optional.
 */
public class SearchConversationsRequest extends ActionRequest {
    private final MemoryScope scope;
    private final SearchSourceBuilder source;

    public SearchConversationsRequest(MemoryScope scope, SearchSourceBuilder source) {
        // A null scope is replaced by one built with all five arguments null, so scope.writeTo
        // always has an object to call.
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.source = source;
    }

    public SearchConversationsRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = new MemoryScope(in);
        this.source = in.readOptionalWriteable(SearchSourceBuilder::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        out.writeOptionalWriteable(source);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Nothing is validated; an absent source is allowed and passes through as null.
        return null;
    }

    public MemoryScope scope() {
        return scope;
    }

    public SearchSourceBuilder source() {
        return source;
    }
}
