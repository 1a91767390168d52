/*
 * Holds one stored exchange: an input, its response and optional prompt template, origin, string
 * metadata, parent link and trace number, inside a MemoryScope whose session serves as the
 * conversation key. The main constructor normalises every field, and the stream constructor and
 * fromSource both end in it, so all instances share those defaults. writeTo and the stream
 * constructor must keep the same field order, while toXContent renders an object that skips null
 * fields and empty metadata.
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
 * A <b>message</b> record: one exchange (an input and its response, with
 * optional prompt template, origin and extra metadata).
 */
public final class MessageRecord implements Writeable, ToXContentObject {

    public static final String ID = "id";
    public static final String CONVERSATION_ID = "conversation_id";
    public static final String INPUT = "input";
    public static final String PROMPT_TEMPLATE = "prompt_template";
    public static final String RESPONSE = "response";
    public static final String ORIGIN = "origin";
    public static final String ADDITIONAL_INFO = "additional_info";
    public static final String PARENT_INTERACTION_ID = "parent_interaction_id";
    public static final String TRACE_NUMBER = "trace_number";
    public static final String CREATED_TIME = "created_time";

    private final String id;
    private final MemoryScope scope;
    private final String input;
    private final String promptTemplate;
    private final String response;
    private final String origin;
    private final Map<String, String> additionalInfo;
    private final String parentInteractionId;
    private final Integer traceNumber;
    private final Instant createdTime;

    /**
     * {@code scope.session()} is the conversation key and a blank
     * {@code parentInteractionId} is stored as null.
     */
    public MessageRecord(String id, MemoryScope scope, String input, String promptTemplate, String response,
            String origin, Map<String, String> additionalInfo, String parentInteractionId, Integer traceNumber,
            Instant createdTime) {
        this.id = id;
        // A null scope becomes one with all five parts null, so later scope calls such as
        // session() need no null check.
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.input = input;
        this.promptTemplate = promptTemplate;
        this.response = response;
        this.origin = origin;
        // Map.copyOf takes an unmodifiable snapshot that additionalInfo() can return directly; it
        // rejects null keys or values.
        this.additionalInfo = additionalInfo == null ? Map.of() : Map.copyOf(additionalInfo);
        // Blank ids such as " " collapse to null, so toXContent omits the parent field instead of
        // writing an empty one.
        this.parentInteractionId = (parentInteractionId == null || parentInteractionId.isBlank())
                ? null : parentInteractionId;
        this.traceNumber = traceNumber;
        // A missing time becomes Instant.EPOCH, so createdTime is never null and serialises as 0.
        this.createdTime = createdTime == null ? Instant.EPOCH : createdTime;
    }

    public MessageRecord(StreamInput in) throws IOException {
        // Arguments evaluate left to right, so these reads must match writeTo's order exactly; the
        // time comes back with millisecond precision only.
        this(in.readOptionalString(), new MemoryScope(in), in.readOptionalString(), in.readOptionalString(),
                in.readOptionalString(), in.readOptionalString(),
                in.readMap(StreamInput::readString, StreamInput::readString), in.readOptionalString(),
                in.readOptionalInt(), Instant.ofEpochMilli(in.readLong()));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(id);
        scope.writeTo(out);
        out.writeOptionalString(input);
        out.writeOptionalString(promptTemplate);
        out.writeOptionalString(response);
        out.writeOptionalString(origin);
        // Keys and values go out as plain strings; Map.copyOf in the constructor has already
        // excluded nulls.
        out.writeMap(additionalInfo, (o, v) -> o.writeString(v), (o, v) -> o.writeString(v));
        out.writeOptionalString(parentInteractionId);
        out.writeOptionalInt(traceNumber);
        out.writeLong(createdTime.toEpochMilli());
    }

    /** Materialise a message from a stored source document. */
    public static MessageRecord fromSource(String id, Map<String, Object> src) {
        // The scope comes from five top-level source keys, so the conversation key is taken from
        // session_id; a conversation_id entry in the source is not read.
        MemoryScope scope = new MemoryScope(asString(src.get("tenant_id")), asString(src.get("namespace")),
                asString(src.get("agent_id")), asString(src.get("session_id")), asString(src.get("user_id")));
        Map<String, String> info = Map.of();
        Object rawInfo = src.get(ADDITIONAL_INFO);
        if (rawInfo instanceof Map<?, ?> raw) {
            Map<String, String> m = new HashMap<>();
            // Keys and values are stringified, so 5 becomes "5" and a null value becomes "null"; a
            // non-map additional_info leaves the metadata empty.
            raw.forEach((k, v) -> m.put(String.valueOf(k), String.valueOf(v)));
            info = m;
        }
        Object created = src.get(CREATED_TIME);
        // Only a numeric created_time counts, read as epoch milliseconds; a string or missing
        // value falls back to the epoch.
        Instant when = created instanceof Number n ? Instant.ofEpochMilli(n.longValue()) : Instant.EPOCH;
        Object trace = src.get(TRACE_NUMBER);
        // intValue truncates, so 3.9 gives 3; a non-numeric trace number stays null.
        Integer traceNum = trace instanceof Number n ? n.intValue() : null;
        return new MessageRecord(id, scope, asString(src.get(INPUT)), asString(src.get(PROMPT_TEMPLATE)),
                asString(src.get(RESPONSE)), asString(src.get(ORIGIN)), info,
                asString(src.get(PARENT_INTERACTION_ID)), traceNum, when);
    }

    /**
     * Any non-null value goes through String.valueOf, so 42 becomes "42"; null stays null so
     * absent keys stay absent.
     */
    private static String asString(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        scope.toXContent(builder, params);
        // After the scope writes its own fields, the session value is written again under
        // conversation_id when present.
        if (scope.session() != null) {
            builder.field(CONVERSATION_ID, scope.session());
        }
        if (input != null) {
            builder.field(INPUT, input);
        }
        if (promptTemplate != null) {
            builder.field(PROMPT_TEMPLATE, promptTemplate);
        }
        if (response != null) {
            builder.field(RESPONSE, response);
        }
        if (origin != null) {
            builder.field(ORIGIN, origin);
        }
        // Empty metadata, including a record built with a null map, produces no additional_info
        // object.
        if (!additionalInfo.isEmpty()) {
            builder.startObject(ADDITIONAL_INFO);
            for (Map.Entry<String, String> e : additionalInfo.entrySet()) {
                builder.field(e.getKey(), e.getValue());
            }
            builder.endObject();
        }
        if (parentInteractionId != null) {
            builder.field(PARENT_INTERACTION_ID, parentInteractionId);
        }
        if (traceNumber != null) {
            builder.field(TRACE_NUMBER, traceNumber);
        }
        // created_time is written every time, as epoch milliseconds.
        builder.field(CREATED_TIME, createdTime.toEpochMilli());
        return builder.endObject();
    }

    public String id() {
        return id;
    }

    public MemoryScope scope() {
        return scope;
    }

    /** Conversation key (derived from the scope's {@code session}). */
    public String conversationId() {
        return scope.session();
    }

    public String input() {
        return input;
    }

    public String promptTemplate() {
        return promptTemplate;
    }

    public String response() {
        return response;
    }

    public String origin() {
        return origin;
    }

    public Map<String, String> additionalInfo() {
        return additionalInfo;
    }

    /** Id of the parent interaction, or null if there is none. */
    public String parentInteractionId() {
        return parentInteractionId;
    }

    public Integer traceNumber() {
        return traceNumber;
    }

    public Instant createdTime() {
        return createdTime;
    }
}
