/*
 * Describes what to forget: a memory scope, a flag that exempts pinned entries, and an optional
 * list of ids. The constructors default the scope to an all-null MemoryScope and the ids to an
 * empty list. validate refuses a request that gives neither a non-global scope nor any id.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;
import java.util.List;

public class MemoryForgetRequest extends ActionRequest {
    private final MemoryScope scope;
    private final boolean pinnedExempt;
    private final List<String> ids;

    public MemoryForgetRequest(MemoryScope scope, boolean pinnedExempt) {
        // Scope-only form, with an empty id list.
        this(scope, pinnedExempt, List.of());
    }

    public MemoryForgetRequest(MemoryScope scope, boolean pinnedExempt, List<String> ids) {
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.pinnedExempt = pinnedExempt;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
        // alter the request. It also throws on null elements.
        this.ids = ids == null ? List.of() : List.copyOf(ids);
    }

    public MemoryForgetRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = new MemoryScope(in);
        this.pinnedExempt = in.readBoolean();
        this.ids = in.readStringList();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        out.writeBoolean(pinnedExempt);
        out.writeStringCollection(ids);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        // A scope for which isGlobal is true passes only with at least one id. For example, ids []
        // fails, while ids ["a"] passes.
        if (scope.isGlobal() && ids.isEmpty()) {
            e = ValidateActions.addValidationError(
                "a non-global scope or a non-empty ids list is required so forget cannot wipe all memory", e);
        }
        return e;
    }

    public MemoryScope scope() { return scope; }
    public boolean pinnedExempt() { return pinnedExempt; }
    public List<String> ids() { return ids; }
}
