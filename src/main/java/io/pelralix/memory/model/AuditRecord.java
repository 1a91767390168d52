/*
 * Holds one immutable audit entry for an operation on the engine and carries it in three forms: a
 * binary stream through the StreamInput constructor and writeTo, a flat object through toXContent,
 * and a source map through fromSource. The public constructor fills in defaults for scope, outcome
 * and timestamp, and both fromSource and withId go through it. The stream read and the stream
 * write have to list the fields in the same order.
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
import java.util.Map;

/**
 * One entry of the audit log: a record of an operation performed against the
 * engine — a {@code remember}, a {@code forget}, a conversation/trace CRUD call, a {@code recall},
 * a {@code rollup}.
 *
 * <p>Wire shape ({@link #toXContent}): the flat record
 * ({@code {id?, op, ...scope, actor?, target_id?, count, outcome, note?, timestamp}}).
 */
public final class AuditRecord implements Writeable, ToXContentObject {

    /**
     * Keys shared by toXContent and fromSource, so renaming one changes both the key that is
     * written and the key that is read back.
     */
    public static final String ID = "id";
    public static final String OP = "op";
    public static final String ACTOR = "actor";
    public static final String TARGET_ID = "target_id";
    public static final String COUNT = "count";
    public static final String OUTCOME = "outcome";
    public static final String NOTE = "note";
    public static final String TIMESTAMP = "timestamp";

    /** Outcome of a single recorded step. {@code ok} = applied, {@code error} = the step failed. */
    public static final String OUTCOME_OK = "ok";
    public static final String OUTCOME_ERROR = "error";

    /**
     * For records built through the public constructor, scope, outcome and timestamp are never
     * null, while id, actor, targetId and note may stay null.
     */
    private final String id;
    private final AuditOp op;
    private final MemoryScope scope;
    private final String actor;
    private final String targetId;
    private final long count;
    private final String outcome;
    private final String note;
    private final Instant timestamp;

    public AuditRecord(String id, AuditOp op, MemoryScope scope, String actor, String targetId, long count,
                       String outcome, String note, Instant timestamp) {
        this.id = id;
        this.op = op;
        // A null scope becomes an all-null MemoryScope, so writeTo and toXContent can call it
        // without a null check.
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.actor = actor;
        this.targetId = targetId;
        this.count = count;
        // A missing outcome counts as applied, which means a source without an outcome key reads
        // back as ok through fromSource.
        this.outcome = outcome == null ? OUTCOME_OK : outcome;
        this.note = note;
        // A null timestamp gets the current time, but fromSource passes Instant.EPOCH for a
        // missing or non-numeric timestamp, so that path never reaches this default.
        this.timestamp = timestamp == null ? Instant.now() : timestamp;
    }

    /**
     * Reads the fields in exactly the order writeTo writes them, so adding, removing or reordering
     * a field on one side only misaligns every later read. This path skips the public
     * constructor's defaults.
     */
    public AuditRecord(StreamInput in) throws IOException {
        this.id = in.readOptionalString();
        this.op = AuditOp.fromWire(in.readString());
        this.scope = new MemoryScope(in);
        this.actor = in.readOptionalString();
        this.targetId = in.readOptionalString();
        this.count = in.readLong();
        this.outcome = in.readString();
        this.note = in.readOptionalString();
        this.timestamp = Instant.ofEpochMilli(in.readLong());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(id);
        out.writeString(op.toWire());
        scope.writeTo(out);
        out.writeOptionalString(actor);
        out.writeOptionalString(targetId);
        out.writeLong(count);
        out.writeString(outcome);
        out.writeOptionalString(note);
        // Timestamps travel as epoch millis, so anything below a millisecond is dropped; an
        // instant 1.0000005 seconds past epoch comes back as 1000 ms.
        out.writeLong(timestamp.toEpochMilli());
    }

    /**
     * Emits the flat audit record: {@code {id?, op, ...scope, actor?, target_id?, count,
     * outcome, note?, timestamp}}, readable back by {@link #fromSource}.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        if (id != null) {
            builder.field(ID, id);
        }
        builder.field(OP, op.toWire());
        // Scope fields go straight into this object rather than under a nested key, which keeps
        // the record flat and is why fromSource reads them from the top-level map.
        scope.toXContent(builder, params);
        if (actor != null) {
            builder.field(ACTOR, actor);
        }
        if (targetId != null) {
            builder.field(TARGET_ID, targetId);
        }
        // count, outcome and timestamp are always written, even when count is 0.
        builder.field(COUNT, count);
        builder.field(OUTCOME, outcome);
        if (note != null) {
            builder.field(NOTE, note);
        }
        builder.field(TIMESTAMP, timestamp.toEpochMilli());
        builder.endObject();
        return builder;
    }

    /** Returns a copy carrying {@code assignedId}. */
    public AuditRecord withId(String assignedId) {
        // Copies every field except the id unchanged, including the original timestamp.
        return new AuditRecord(assignedId, op, scope, actor, targetId, count, outcome, note, timestamp);
    }

    /**
     * Parses the flat audit source. Missing scope fields become null; {@code
     * target_id}/{@code actor}/{@code note} are optional.
     */
    public static AuditRecord fromSource(String id, Map<String, Object> src) {
        final MemoryScope scope = new MemoryScope(
            asString(src.get("tenant_id")),
            asString(src.get("namespace")),
            asString(src.get("agent_id")),
            asString(src.get("session_id")),
            asString(src.get("user_id"))
        );
        final Object c = src.get(COUNT);
        // A count that is absent or not a Number, such as the string "5", becomes 0.
        final long count = c instanceof Number n ? n.longValue() : 0L;
        final Object ts = src.get(TIMESTAMP);
        // A missing timestamp gives EPOCH rather than the current time.
        final Instant when = ts instanceof Number n ? Instant.ofEpochMilli(n.longValue()) : Instant.EPOCH;
        return new AuditRecord(
            id,
            AuditOp.fromWire(asString(src.get(OP))),
            scope,
            asString(src.get(ACTOR)),
            asString(src.get(TARGET_ID)),
            count,
            asString(src.get(OUTCOME)),
            asString(src.get(NOTE)),
            when
        );
    }

    private static String asString(Object o) {
        // String.valueOf turns any non-null value into text, so a numeric actor 42 reads back as
        // "42"; only null stays null.
        return o == null ? null : String.valueOf(o);
    }

    public String id() {
        return id;
    }

    public AuditOp op() {
        return op;
    }

    public MemoryScope scope() {
        return scope;
    }

    public String actor() {
        return actor;
    }

    public String targetId() {
        return targetId;
    }

    public long count() {
        return count;
    }

    public String outcome() {
        return outcome;
    }

    public String note() {
        return note;
    }

    public Instant timestamp() {
        return timestamp;
    }
}
