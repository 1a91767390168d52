/*
 * Carries a list query across the transport layer as a scope, exact tag filters, an offset and a
 * page size. The constructor normalises a null scope and null tags. The stream constructor and
 * writeTo must keep the same field order: scope, tags, from, size. Bounds are checked only by
 * validate, so a request can hold out-of-range values until it is validated.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * List / filter snapshot: stored memories in a scope, with optional tag
 * filters (given as a plain map) and {@code from}/{@code size} pagination.
 */
public class MemoryListRequest extends ActionRequest {

    public static final int DEFAULT_SIZE = 50;

    /** Hard cap on a single page. */
    public static final int MAX_SIZE = 1000;

    private final MemoryScope scope;
    private final Map<String, String> tags;
    private final int from;
    private final int size;

    public MemoryListRequest(final MemoryScope scope, final Map<String, String> tags,
                             final int from, final int size) {
        // A null scope becomes a scope whose parts are all null, so writeTo can always serialise
        // it.
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        // The tags are copied into an insertion-ordered map and wrapped read-only. Later changes
        // to the caller's map then never reach the request, and iteration keeps the caller's
        // order.
        this.tags = tags == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(tags));
        this.from = from;
        this.size = size;
    }

    public MemoryListRequest(final StreamInput in) throws IOException {
        super(in);
        this.scope = new MemoryScope(in);
        this.tags = Collections.unmodifiableMap(new LinkedHashMap<>(
            in.readMap(StreamInput::readString, StreamInput::readString)));
        this.from = in.readInt();
        this.size = in.readInt();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        out.writeMap(tags, StreamOutput::writeString, StreamOutput::writeString);
        out.writeInt(from);
        out.writeInt(size);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        // Errors accumulate instead of returning early, so one response reports every problem. For
        // example, from=-1 with size=0 yields two messages, and size=1001 fails against MAX_SIZE.
        if (from < 0) {
            e = ValidateActions.addValidationError("from must be >= 0", e);
        }
        if (size < 1 || size > MAX_SIZE) {
            e = ValidateActions.addValidationError("size must be between 1 and " + MAX_SIZE, e);
        }
        // Each blank tag name or null value adds its own error. The key is null-checked before
        // isBlank, so a null key yields a message rather than an exception.
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            if (tag.getKey() == null || tag.getKey().isBlank()) {
                e = ValidateActions.addValidationError("tag names must not be blank", e);
            }
            if (tag.getValue() == null) {
                e = ValidateActions.addValidationError("tag [" + tag.getKey() + "] must have a value", e);
            }
        }
        return e;
    }

    public MemoryScope scope() { return scope; }

    /** Tag filters, by tag name. */
    public Map<String, String> tags() { return tags; }

    /** Offset of the first record. */
    public int from() { return from; }

    /** Maximum records to return in one page. */
    public int size() { return size; }
}
