/*
 * Carries a rollup's scope, an age window in days and a source limit across nodes; the stream
 * constructor and writeTo use the same field order. validate checks the scope and the day count in
 * two separate ifs, so a request failing both gets both errors in one exception.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;

/** Scope and window for a rollup; the scope must not be global. */
public class MemoryRollupRequest extends ActionRequest {

    private final MemoryScope scope;
    private final int olderThanDays;
    private final int maxSources;

    public MemoryRollupRequest(MemoryScope scope, int olderThanDays, int maxSources) {
        // A null scope is replaced with one of five nulls, so validate and writeTo can call it
        // safely. Whether such a scope counts as global is decided by MemoryScope.isGlobal.
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.olderThanDays = olderThanDays;
        this.maxSources = maxSources;
    }

    public MemoryRollupRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = new MemoryScope(in);
        // Both ints use the variable-length form; the read order must match the writes in writeTo.
        this.olderThanDays = in.readVInt();
        this.maxSources = in.readVInt();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        out.writeVInt(olderThanDays);
        out.writeVInt(maxSources);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        if (scope.isGlobal()) {
            e = ValidateActions.addValidationError(
                    "rollup requires a non-global scope so it cannot consolidate all tenants at once", e);
        }
        // Zero passes; only a negative day count is rejected. maxSources gets no check here.
        if (olderThanDays < 0) {
            e = ValidateActions.addValidationError("older_than_days must not be negative", e);
        }
        return e;
    }

    public MemoryScope scope() {
        return scope;
    }

    public int olderThanDays() {
        return olderThanDays;
    }

    public int maxSources() {
        return maxSources;
    }
}
