/*
 * Wraps a relayout status map as a transport response. Both constructors copy the map into an
 * insertion-ordered, read-only map. writeTo sends it as a generic map, and toXContent emits it
 * unchanged. Typed accessors read single keys on demand and return null, 0 or false when a key is
 * missing.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The relayout job's current status document, returned verbatim. Key fields:
 * {@code state}, {@code migrated}, {@code remaining}, {@code from_index} /
 * {@code to_index}, and {@code already_current}.
 */
public class MemoryRelayoutResponse extends ActionResponse implements ToXContentObject {

    private final Map<String, Object> status;

    public MemoryRelayoutResponse(final Map<String, Object> status) {
        // The copy keeps the caller's key order in rendered output and detaches the response from
        // later changes to the caller's map.
        this.status = Collections.unmodifiableMap(new LinkedHashMap<>(status));
    }

    @SuppressWarnings("unchecked")
    public MemoryRelayoutResponse(final StreamInput in) throws IOException {
        this.status = Collections.unmodifiableMap(new LinkedHashMap<>(in.readMap()));
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeMap(status);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        return builder.map(status);
    }

    public Map<String, Object> status() { return status; }

    // Convenience accessors over the status map; status() remains the full record.
    public String state() { return (String) status.get("state"); }
    public long migrated() { return number("migrated"); }
    public long remaining() { return number("remaining"); }
    /**
     * Only the exact state "done" counts as finished; any other value or a missing state gives
     * false.
     */
    public boolean done() { return "done".equals(state()); }
    /**
     * A missing key or a non-Boolean value, such as the string "true", reads as false.
     */
    public boolean alreadyCurrent() { return Boolean.TRUE.equals(status.get("already_current")); }
    /**
     * A missing key gives null, but a non-String value makes this cast throw; state() and
     * toIndex() behave the same way.
     */
    public String fromIndex() { return (String) status.get("from_index"); }
    public String toIndex() { return (String) status.get("to_index"); }

    private long number(final String key) {
        final Object v = status.get(key);
        // Any Number type is accepted and truncated to long, so 12.9 gives 12, while a missing or
        // non-numeric value gives 0.
        return v instanceof Number n ? n.longValue() : 0L;
    }
}
