/*
 * Asks for one page of history for a memory scope, given as a start offset and a page size. The
 * main constructor clamps both values, so validate accepts every request.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;

public class MemoryHistoryRequest extends ActionRequest {
    public static final int DEFAULT_SIZE = 50;
    private final MemoryScope scope;
    private final int from;
    private final int size;

    public MemoryHistoryRequest(MemoryScope scope, int from, int size) {
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        // A negative offset clamps to zero, e.g. from -5 becomes 0.
        this.from = Math.max(0, from);
        // A size of zero or less means the default, e.g. size 0 becomes 50. A positive size is
        // kept as given, with no upper limit.
        this.size = size <= 0 ? DEFAULT_SIZE : size;
    }

    public MemoryHistoryRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = new MemoryScope(in);
        // The stream constructor does not clamp again; it takes from and size exactly as written.
        this.from = in.readVInt();
        this.size = in.readVInt();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        out.writeVInt(from);
        out.writeVInt(size);
    }

    @Override
    public ActionRequestValidationException validate() { return null; }

    public MemoryScope scope() { return scope; }
    public int from() { return from; }
    public int size() { return size; }
}
