/*
 * Wraps a learning job's status map as a transport response. It is built from a map or read from a
 * stream, written back with writeMap, and rendered to XContent as the same map unchanged. Typed
 * accessors read fields from the map on demand. When a key is missing or holds another type, they
 * fall back to zero, an empty list or the text "null".
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The learning job's current status document.
 */
public class MemoryLearnResponse extends ActionResponse implements ToXContentObject {

    /** Raw job status document. */
    private final Map<String, Object> status;

    public MemoryLearnResponse(Map<String, Object> status) {
        // A null map becomes an empty one, so the accessors below never call get on null.
        this.status = status == null ? Map.of() : status;
    }

    public MemoryLearnResponse(StreamInput in) throws java.io.IOException {
        super(in);
        this.status = in.readMap();
    }

    @Override
    public void writeTo(StreamOutput out) throws java.io.IOException {
        out.writeMap(status);
    }

    public Map<String, Object> status() {
        return status;
    }

    /**
     * String.valueOf turns a missing job_id into the text "null" rather than a null reference;
     * state() behaves the same way.
     */
    public String jobId() { return String.valueOf(status.get("job_id")); }

    public String state() { return String.valueOf(status.get("status")); }

    /** Count stat, exposed either at the top level or under "totals". */
    public long count(String field) {
        Object v = status.get(field);
        // A top-level value always wins, and the nested totals map is consulted only when the
        // top-level key is absent. For example, {"totals":{"added":3}} gives count("added") = 3,
        // and a non-numeric value gives 0.
        if (v == null && status.get("totals") instanceof Map<?, ?> t) v = t.get(field);
        return v instanceof Number n ? n.longValue() : 0L;
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> changes() {
        Object v = status.get("changes");
        // The cast does not check the elements, so each one is assumed to be a map.
        return v instanceof List<?> l ? (List<Map<String, Object>>) l : List.of();
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws java.io.IOException {
        return builder.map(status);
    }
}
