/*
 * Holds one raw turn with role, content, payload type, string tags, optional parent link and trace
 * number within a MemoryScope. The short constructor, the StreamInput constructor and fromSource
 * all end in the nine-argument constructor, which normalises defaults so every instance has a
 * scope, a payload type, an immutable tag map and a creation time. writeTo and the stream
 * constructor must keep the same field order, and toXContent renders the record, skipping null
 * optional fields and empty tags.
 */
package io.pelralix.memory.model;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * A <b>working</b> memory record — a raw turn with its role, content,
 * payload type, tags and optional link to a parent turn.
 */
public final class WorkingRecord implements Writeable, ToXContentObject {

    public static final String ID = "id";
    public static final String ROLE = "role";
    public static final String CONTENT = "content";
    public static final String PAYLOAD_TYPE = "payload_type";
    public static final String TAGS = "tags";
    public static final String PARENT_ID = "parent_id";
    public static final String TRACE_NUMBER = "trace_number";
    public static final String CREATED_TIME = "created_time";

    private final String id;
    private final MemoryScope scope;
    private final String role;
    private final String content;
    private final PayloadType payloadType;
    private final Map<String, String> tags;
    private final String parentId;
    private final Integer traceNumber;
    private final Instant createdTime;

    public WorkingRecord(String id, MemoryScope scope, String role, String content, PayloadType payloadType,
            Map<String, String> tags, Instant createdTime) {
        // Shorthand for a turn with no parent and no trace number.
        this(id, scope, role, content, payloadType, tags, null, null, createdTime);
    }

    public WorkingRecord(String id, MemoryScope scope, String role, String content, PayloadType payloadType,
            Map<String, String> tags, String parentId, Integer traceNumber, Instant createdTime) {
        this.id = id;
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.role = role;
        this.content = content;
        // A missing payload type defaults to CONVERSATIONAL, the same default fromWire gives for a
        // null wire string.
        this.payloadType = payloadType == null ? PayloadType.CONVERSATIONAL : payloadType;
        // Map.copyOf makes the tags unmodifiable and rejects null keys or values.
        this.tags = tags == null ? Map.of() : Map.copyOf(tags);
        // A blank parent id such as " " is stored as null, so toXContent leaves parent_id out.
        this.parentId = (parentId == null || parentId.isBlank()) ? null : parentId;
        this.traceNumber = traceNumber;
        this.createdTime = createdTime == null ? Instant.EPOCH : createdTime;
    }

    public WorkingRecord(StreamInput in) throws IOException {
        // Unlike the optional strings around them, content and payload type are read with
        // readString, matching the required writeString calls in writeTo; the payload type goes
        // through toWire and fromWire, so DATA travels as "data".
        this(in.readOptionalString(), new MemoryScope(in), in.readOptionalString(), in.readString(),
                PayloadType.fromWire(in.readString()), in.readMap(StreamInput::readString, StreamInput::readString),
                in.readOptionalString(), in.readOptionalInt(), Instant.ofEpochMilli(in.readLong()));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(id);
        scope.writeTo(out);
        out.writeOptionalString(role);
        out.writeString(content);
        out.writeString(payloadType.toWire());
        out.writeMap(tags, (o, v) -> o.writeString(v), (o, v) -> o.writeString(v));
        out.writeOptionalString(parentId);
        out.writeOptionalInt(traceNumber);
        out.writeLong(createdTime.toEpochMilli());
    }

    /** Materialise a turn from a stored source document. */
    public static WorkingRecord fromSource(String id, Map<String, Object> src) {
        MemoryScope scope = new MemoryScope(asString(src.get("tenant_id")), asString(src.get("namespace")),
                asString(src.get("agent_id")), asString(src.get("session_id")), asString(src.get("user_id")));
        Map<String, String> tags = Map.of();
        Object t = src.get(TAGS);
        if (t instanceof Map<?, ?> raw) {
            Map<String, String> m = new HashMap<>();
            // Tags are stringified with String.valueOf, so a numeric tag value 7 becomes "7"; a
            // non-map tags entry leaves the map empty.
            raw.forEach((k, v) -> m.put(String.valueOf(k), String.valueOf(v)));
            tags = m;
        }
        Object created = src.get(CREATED_TIME);
        // created_time counts only when numeric, read as epoch milliseconds; otherwise the epoch
        // is used.
        Instant when = created instanceof Number n ? Instant.ofEpochMilli(n.longValue()) : Instant.EPOCH;
        Object trace = src.get(TRACE_NUMBER);
        // A numeric trace_number is narrowed with intValue, so 2.0 gives 2; other values leave it
        // null.
        Integer traceNum = trace instanceof Number n ? n.intValue() : null;
        // payload_type passes through fromWire: absent gives CONVERSATIONAL, "data" or "DATA"
        // gives DATA, and an unknown word makes Enum.valueOf throw IllegalArgumentException.
        return new WorkingRecord(id, scope, asString(src.get(ROLE)), asString(src.get(CONTENT)),
                PayloadType.fromWire(asString(src.get(PAYLOAD_TYPE))), tags, asString(src.get(PARENT_ID)),
                traceNum, when);
    }

    private static String asString(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        // The id is written only when set, while content and payload_type are written every time.
        if (id != null) {
            builder.field(ID, id);
        }
        scope.toXContent(builder, params);
        if (role != null) {
            builder.field(ROLE, role);
        }
        builder.field(CONTENT, content);
        builder.field(PAYLOAD_TYPE, payloadType.toWire());
        if (!tags.isEmpty()) {
            builder.startObject(TAGS);
            for (Map.Entry<String, String> e : tags.entrySet()) {
                builder.field(e.getKey(), e.getValue());
            }
            builder.endObject();
        }
        if (parentId != null) {
            builder.field(PARENT_ID, parentId);
        }
        if (traceNumber != null) {
            builder.field(TRACE_NUMBER, traceNumber);
        }
        // Always written as epoch milliseconds, 0 when no time was given.
        builder.field(CREATED_TIME, createdTime.toEpochMilli());
        return builder.endObject();
    }

    public String id() {
        return id;
    }

    public MemoryScope scope() {
        return scope;
    }

    public String role() {
        return role;
    }

    public String content() {
        return content;
    }

    public PayloadType payloadType() {
        return payloadType;
    }

    public Map<String, String> tags() {
        return tags;
    }

    /** Id of the parent turn, or null if there is none. */
    public String parentId() {
        return parentId;
    }

    public Integer traceNumber() {
        return traceNumber;
    }

    public Instant createdTime() {
        return createdTime;
    }
}
