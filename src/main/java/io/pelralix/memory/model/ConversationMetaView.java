/*
 * Holds the immutable metadata of one conversation and moves it between a binary stream, a flat
 * object and a source map. The conversation id has no field of its own: it sits in the scope's
 * session slot, where conversationId, fromSource and toXContent all read or set it. Both
 * constructors go through the primary one, which replaces a null scope, info map or time with an
 * empty or EPOCH value, so the getters and writers never see null for these.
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
 * The flat view a conversation resource returns: the logical {@code conversation_id}, the
 * client-supplied {@code name}/{@code application_type}/{@code additional_info}, and the
 * {@code created_time}/{@code updated_time} (epoch millis). {@link MemoryScope#session}
 * carries the conversation id; a view can be rebuilt from a source map via {@link #fromSource}.
 */
public final class ConversationMetaView implements Writeable, ToXContentObject {

    public static final String CONVERSATION_ID = "conversation_id";
    public static final String NAME = "name";
    public static final String APPLICATION_TYPE = "application_type";
    public static final String ADDITIONAL_INFO = "additional_info";
    public static final String CREATED_TIME = "created_time";
    public static final String UPDATED_TIME = "updated_time";

    private final MemoryScope scope;       // session == conversation id
    private final String name;
    private final String applicationType;
    /**
     * Map.copyOf makes an immutable copy, so later changes to the caller's map don't show here,
     * and a null key or value in that map throws NullPointerException.
     */
    private final Map<String, String> additionalInfo;
    private final Instant createdTime;
    private final Instant updatedTime;

    public ConversationMetaView(
        MemoryScope scope,
        String name,
        String applicationType,
        Map<String, String> additionalInfo,
        Instant createdTime,
        Instant updatedTime
    ) {
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.name = name;
        this.applicationType = applicationType;
        this.additionalInfo = additionalInfo == null ? Map.of() : Map.copyOf(additionalInfo);
        // Missing times default to EPOCH, which toXContent writes as 0.
        this.createdTime = createdTime == null ? Instant.EPOCH : createdTime;
        this.updatedTime = updatedTime == null ? Instant.EPOCH : updatedTime;
    }

    public ConversationMetaView(StreamInput in) throws IOException {
        // Delegates to the primary constructor so the stream path gets the same defaults; the read
        // order must stay identical to the order writeTo writes in.
        this(
            new MemoryScope(in),
            in.readOptionalString(),
            in.readOptionalString(),
            in.readMap(StreamInput::readString, StreamInput::readString),
            Instant.ofEpochMilli(in.readLong()),
            Instant.ofEpochMilli(in.readLong())
        );
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        scope.writeTo(out);
        out.writeOptionalString(name);
        out.writeOptionalString(applicationType);
        // Name and application type may be null and use the optional form; the info map is never
        // null here, so it is written directly.
        out.writeMap(additionalInfo, (o, key) -> o.writeString(key), (o, value) -> o.writeString(value));
        out.writeLong(createdTime.toEpochMilli());
        out.writeLong(updatedTime.toEpochMilli());
    }

    /**
     * Reconstructs a view from a conversation-meta source map. The conversation id is
     * {@code docId} when given, else the source's {@code session_id}.
     */
    public static ConversationMetaView fromSource(String docId, Map<String, Object> src) {
        final MemoryScope scope = new MemoryScope(
            asString(src.get("tenant_id")),
            asString(src.get("namespace")),
            asString(src.get("agent_id")),
            docId != null ? docId : asString(src.get("session_id")),
            asString(src.get("user_id"))
        );
        Map<String, String> info = Map.of();
        final Object additional = src.get(ADDITIONAL_INFO);
        // An additional_info that is not a map is ignored and yields an empty map. Inside a map,
        // keys and values are turned into strings, so a null value becomes the text "null" and the
        // number 3 becomes "3".
        if (additional instanceof Map<?, ?> raw) {
            final Map<String, String> m = new HashMap<>();
            raw.forEach((k, v) -> m.put(String.valueOf(k), String.valueOf(v)));
            info = m;
        }
        return new ConversationMetaView(
            scope,
            asString(src.get(NAME)),
            asString(src.get(APPLICATION_TYPE)),
            info,
            epoch(src.get(CREATED_TIME)),
            epoch(src.get(UPDATED_TIME))
        );
    }

    private static Instant epoch(Object o) {
        return o instanceof Number n ? Instant.ofEpochMilli(n.longValue()) : Instant.EPOCH;
    }

    private static String asString(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        // conversation_id comes before the scope fields and only when a session is set, so a view
        // without one has no conversation_id key.
        if (scope.session() != null) {
            builder.field(CONVERSATION_ID, scope.session());
        }
        scope.toXContent(builder, params);
        if (name != null) {
            builder.field(NAME, name);
        }
        if (applicationType != null) {
            builder.field(APPLICATION_TYPE, applicationType);
        }
        // An empty info map is left out, so fromSource produces the same empty map whether the key
        // was absent or empty.
        if (!additionalInfo.isEmpty()) {
            builder.startObject(ADDITIONAL_INFO);
            for (Map.Entry<String, String> e : additionalInfo.entrySet()) {
                builder.field(e.getKey(), e.getValue());
            }
            builder.endObject();
        }
        // Both times are always written.
        builder.field(CREATED_TIME, createdTime.toEpochMilli());
        builder.field(UPDATED_TIME, updatedTime.toEpochMilli());
        return builder.endObject();
    }

    public MemoryScope scope() {
        return scope;
    }

    /**
     * Returns the scope's session slot; it is null when fromSource had neither a docId nor a
     * session_id.
     */
    public String conversationId() {
        return scope.session();
    }

    public String name() {
        return name;
    }

    public String applicationType() {
        return applicationType;
    }

    public Map<String, String> additionalInfo() {
        return additionalInfo;
    }

    public Instant createdTime() {
        return createdTime;
    }

    public Instant updatedTime() {
        return updatedTime;
    }
}
