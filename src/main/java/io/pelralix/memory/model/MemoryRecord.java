/*
 * Holds one stored memory: its text, scope, type, triples, optional embedding, salience, pin flag,
 * tags, times and source ids. Records are made through the Builder, which fills defaults and turns
 * collections into immutable copies, or rebuilt from the transport stream or an index source map.
 * writeTo and the stream constructor must handle the same fields in the same order, while
 * toXContent writes the index form that fromSource reads back, leaving out empty or unset fields.
 * A changed copy goes through toBuilder.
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MemoryRecord implements Writeable, ToXContentObject {

    /**
     * Field names shared by toXContent and fromSource; the scope itself is read from top-level
     * keys such as tenant_id in the same map.
     */
    public static final String MEMORY = "memory";
    public static final String FACT_TYPE = "fact_type";
    public static final String TRIPLES = "triples";
    public static final String EMBEDDING = "memory_embedding";
    public static final String EMBED_MODEL_ID = "embed_model_id";
    public static final String DIMENSION = "embedding_dimension";
    public static final String SALIENCE = "salience";
    public static final String PINNED = "pinned";
    public static final String TAGS = "tags";
    public static final String CREATED_TIME = "created_time";
    public static final String LAST_USED_TIME = "last_used_time";
    public static final String SOURCE_IDS = "source_ids";

    private final String id;
    private final MemoryScope scope;
    private final String memory;
    private final FactType factType;
    private final List<MemoryTriple> triples;
    /**
     * Stored as given, not copied, so the record shares the array with whoever passed it in and it
     * must not be changed afterwards.
     */
    private final float @org.jspecify.annotations.Nullable [] embedding;
    private final @org.jspecify.annotations.Nullable String embedModelId;
    private final int dimension;
    private final float salience;
    private final boolean pinned;
    private final Map<String, String> tags;
    private final Instant createdTime;
    private final Instant lastUsedTime;
    private final List<String> sourceIds;

    /**
     * Applies the defaults: an all-null scope, SEMANTIC type, empty triples, tags and source ids,
     * and the epoch as creation time; collections become immutable copies.
     */
    private MemoryRecord(Builder b) {
        this.id          = b.id;
        this.scope       = b.scope != null ? b.scope : new MemoryScope(null, null, null, null, null);
        this.memory      = b.memory;
        this.factType    = b.factType != null ? b.factType : FactType.SEMANTIC;
        this.triples     = b.triples != null ? List.copyOf(b.triples) : List.of();
        this.embedding   = b.embedding;
        this.embedModelId = b.embedModelId;
        this.dimension   = b.dimension;
        this.salience    = b.salience;
        this.pinned      = b.pinned;
        this.tags        = b.tags != null ? Map.copyOf(b.tags) : Map.of();
        this.createdTime = b.createdTime != null ? b.createdTime : Instant.EPOCH;
        // Must follow the createdTime assignment, since an unset last-used time falls back to the
        // already-defaulted creation time; a record with neither time gets the epoch for both.
        this.lastUsedTime = b.lastUsedTime != null ? b.lastUsedTime : createdTime;
        this.sourceIds = b.sourceIds != null ? List.copyOf(b.sourceIds) : List.of();
    }

    /**
     * Reads fields in exactly the order writeTo writes them; a change to one side needs the same
     * change to the other, or every later field is misread.
     */
    public MemoryRecord(StreamInput in) throws IOException {
        this.id          = in.readOptionalString();
        this.scope       = new MemoryScope(in);
        this.memory      = in.readString();
        this.factType    = FactType.fromWire(in.readString());
        this.triples     = in.readList(MemoryTriple::new);
        // The vector is never sent on the stream, so a record read here has no embedding even
        // though embedModelId and dimension may still be set.
        this.embedding   = null;
        this.embedModelId = in.readOptionalString();
        this.dimension   = in.readVInt();
        this.salience    = in.readFloat();
        this.pinned      = in.readBoolean();
        this.tags        = in.readMap(StreamInput::readString, StreamInput::readString);
        // Times travel as epoch milliseconds, so any finer part of an Instant is lost on the way.
        this.createdTime = Instant.ofEpochMilli(in.readLong());
        this.lastUsedTime = Instant.ofEpochMilli(in.readLong());
        this.sourceIds = in.readStringList();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(id);
        scope.writeTo(out);
        out.writeString(memory);
        out.writeString(factType.toWire());
        out.writeList(triples);
        out.writeOptionalString(embedModelId);
        out.writeVInt(dimension);
        out.writeFloat(salience);
        out.writeBoolean(pinned);
        out.writeMap(tags, (o, k) -> o.writeString(k), (o, v) -> o.writeString(v));
        out.writeLong(createdTime.toEpochMilli());
        out.writeLong(lastUsedTime.toEpochMilli());
        out.writeStringCollection(sourceIds);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Triples, embedding, model id, tags and source ids are written only when present or
        // non-empty, and dimension only when above zero, while salience, pinned and both times are
        // always written; the id is not part of the body.
        builder.startObject();
        scope.toXContent(builder, params);
        builder.field(MEMORY, memory);
        builder.field(FACT_TYPE, factType.toWire());
        if (!triples.isEmpty()) {
            builder.startArray(TRIPLES);
            for (MemoryTriple t : triples) {
                t.toXContent(builder, params);
            }
            builder.endArray();
        }
        if (embedding != null) {
            builder.startArray(EMBEDDING);
            for (float v : embedding) {
                builder.value(v);
            }
            builder.endArray();
        }
        if (embedModelId != null) {
            builder.field(EMBED_MODEL_ID, embedModelId);
        }
        if (dimension > 0) {
            builder.field(DIMENSION, dimension);
        }
        builder.field(SALIENCE, salience);
        builder.field(PINNED, pinned);
        if (!tags.isEmpty()) {
            builder.startObject(TAGS);
            for (Map.Entry<String, String> e : tags.entrySet()) {
                builder.field(e.getKey(), e.getValue());
            }
            builder.endObject();
        }
        builder.field(CREATED_TIME, createdTime.toEpochMilli());
        builder.field(LAST_USED_TIME, lastUsedTime.toEpochMilli());
        if (!sourceIds.isEmpty()) {
            builder.startArray(SOURCE_IDS);
            for (String s : sourceIds) {
                builder.value(s);
            }
            builder.endArray();
        }
        return builder.endObject();
    }

    /** Reconstruct a record from an index source map. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static MemoryRecord fromSource(String id, Map<String, Object> src) {
        // Reads each optional field only when it has the expected shape, so a missing or mistyped
        // value keeps the builder default instead of failing. pinned is true only for a Boolean
        // TRUE, so a missing value or the string "true" reads as false. A source without memory
        // text makes build throw IllegalArgumentException.
        MemoryRecord.Builder b = MemoryRecord.builder().id(id)
                .memory((String) src.get(MEMORY))
                .scope(MemoryScope.builder()
                        .tenant((String) src.get("tenant_id"))
                        .namespace((String) src.get("namespace"))
                        .agent((String) src.get("agent_id"))
                        .session((String) src.get("session_id"))
                        .user((String) src.get("user_id"))
                        .build())
                .embedModelId((String) src.get(EMBED_MODEL_ID))
                .pinned(Boolean.TRUE.equals(src.get(PINNED)));
        if (src.get(FACT_TYPE) != null) {
            b.factType(FactType.fromWire((String) src.get(FACT_TYPE)));
        }
        // Matching on Number accepts whatever numeric type the parsed map holds for the field and
        // converts it.
        if (src.get(SALIENCE) instanceof Number n) {
            b.salience(n.floatValue());
        }
        if (src.get(DIMENSION) instanceof Number n) {
            b.dimension(n.intValue());
        }
        if (src.get(CREATED_TIME) instanceof Number n) {
            b.createdTime(Instant.ofEpochMilli(n.longValue()));
        }
        if (src.get(LAST_USED_TIME) instanceof Number n) {
            b.lastUsedTime(Instant.ofEpochMilli(n.longValue()));
        }
        if (src.get(TAGS) instanceof Map<?, ?> m) {
            Map<String, String> tags = new LinkedHashMap<>();
            // Keys and values go through String.valueOf, so a numeric tag comes back as its text
            // form and a null value as the text null.
            m.forEach((k, v) -> tags.put(String.valueOf(k), String.valueOf(v)));
            b.tags(tags);
        }
        if (src.get(TRIPLES) instanceof List<?> ts) {
            List<MemoryTriple> out = new ArrayList<>();
            for (Object o : ts) {
                // Entries that are not maps are skipped rather than failing the whole record.
                if (o instanceof Map<?, ?> tm) {
                    out.add(MemoryTriple.fromMap((Map) tm));
                }
            }
            b.triples(out);
        }
        // An empty vector list counts as no embedding; every element must be a Number, or the cast
        // throws ClassCastException.
        if (src.get(EMBEDDING) instanceof List<?> ev && !ev.isEmpty()) {
            float[] v = new float[ev.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = ((Number) ev.get(i)).floatValue();
            }
            b.embedding(v);
        }
        if (src.get(SOURCE_IDS) instanceof List<?> sids) {
            List<String> ids = new ArrayList<>();
            for (Object o : sids) {
                // Each id is stringified, so non-string entries in the list are kept as their text
                // form.
                ids.add(String.valueOf(o));
            }
            b.sourceIds(ids);
        }
        return b.build();
    }

    /** Identifier of the record; may be null. */
    public String id() {
        return id;
    }

    /** Isolation scope of the fact. */
    public MemoryScope scope() {
        return scope;
    }

    /** Source-of-truth text of the fact. */
    public String memory() {
        return memory;
    }

    /** Classification of the fact. */
    public FactType factType() {
        return factType;
    }

    /** Triples attached to the fact; empty when none. */
    public List<MemoryTriple> triples() {
        return triples;
    }

    /** The precomputed vector; null when not embedded. */
    public float @org.jspecify.annotations.Nullable [] embedding() {
        return embedding;
    }

    /** Identity of the model that produced {@link #embedding}. */
    public @org.jspecify.annotations.Nullable String embedModelId() {
        return embedModelId;
    }

    /** Declared vector dimension; 0 when not embedded. */
    public int dimension() {
        return dimension;
    }

    /** Importance of the fact; defaults to 1. */
    public float salience() {
        return salience;
    }

    /** Whether the record is pinned. */
    public boolean pinned() {
        return pinned;
    }

    /** Free-form key/value tags. */
    public Map<String, String> tags() {
        return tags;
    }

    /** Creation instant. */
    public Instant createdTime() {
        return createdTime;
    }

    /** Last-used instant; defaults to the creation instant. */
    public Instant lastUsedTime() {
        return lastUsedTime;
    }

    /** Ids of the records this memory was derived from; empty when none. */
    public List<String> sourceIds() {
        return sourceIds;
    }

    /** Copy of this record with an embedding attached. */
    public MemoryRecord withEmbedding(float[] embedding, String embedModelId, int dimension) {
        // Goes through toBuilder, so every other field, including id and both times, carries over;
        // dimension is stored as passed and is not checked against the array length.
        return this.toBuilder().embedding(embedding).embedModelId(embedModelId).dimension(dimension).build();
    }

    public Builder toBuilder() {
        // Copies every field into a new builder; the build that follows checks the memory text
        // again and re-applies defaults, which the copied values already satisfy.
        return new Builder().id(id).scope(scope).memory(memory).factType(factType)
                .triples(triples).embedding(embedding).embedModelId(embedModelId)
                .dimension(dimension).salience(salience).pinned(pinned).tags(tags)
                .createdTime(createdTime).lastUsedTime(lastUsedTime).sourceIds(sourceIds);
    }

    /** Builder for a {@link MemoryRecord}; only {@link Builder#memory(String)} is required. */
    public static Builder builder() {
        return new Builder();
    }

    /** Fluent builder for {@link MemoryRecord}. */
    public static final class Builder {
        private @org.jspecify.annotations.Nullable String id;
        private @org.jspecify.annotations.Nullable MemoryScope scope;
        private @org.jspecify.annotations.Nullable String memory;
        private @org.jspecify.annotations.Nullable FactType factType;
        private @org.jspecify.annotations.Nullable List<MemoryTriple> triples;
        private float @org.jspecify.annotations.Nullable [] embedding;
        private @org.jspecify.annotations.Nullable String embedModelId;
        private int dimension;
        /**
         * Defaults to 1 unless set; dimension defaults to 0 and pinned to false.
         */
        private float salience = 1.0f;
        private boolean pinned;
        private @org.jspecify.annotations.Nullable Map<String, String> tags;
        private @org.jspecify.annotations.Nullable Instant createdTime;
        private @org.jspecify.annotations.Nullable Instant lastUsedTime;
        private @org.jspecify.annotations.Nullable List<String> sourceIds;

        public Builder id(@org.jspecify.annotations.Nullable String v) {
            this.id = v;
            return this;
        }

        public Builder scope(@org.jspecify.annotations.Nullable MemoryScope v) {
            this.scope = v;
            return this;
        }

        public Builder memory(@org.jspecify.annotations.Nullable String v) {
            this.memory = v;
            return this;
        }

        public Builder factType(@org.jspecify.annotations.Nullable FactType v) {
            this.factType = v;
            return this;
        }

        public Builder triples(@org.jspecify.annotations.Nullable List<MemoryTriple> v) {
            this.triples = v;
            return this;
        }

        public Builder embedding(float @org.jspecify.annotations.Nullable [] v) {
            this.embedding = v;
            return this;
        }

        public Builder embedModelId(@org.jspecify.annotations.Nullable String v) {
            this.embedModelId = v;
            return this;
        }

        public Builder dimension(int v) {
            this.dimension = v;
            return this;
        }

        public Builder salience(float v) {
            this.salience = v;
            return this;
        }

        public Builder pinned(boolean v) {
            this.pinned = v;
            return this;
        }

        public Builder tags(@org.jspecify.annotations.Nullable Map<String, String> v) {
            this.tags = v;
            return this;
        }

        public Builder createdTime(@org.jspecify.annotations.Nullable Instant v) {
            this.createdTime = v;
            return this;
        }

        public Builder lastUsedTime(@org.jspecify.annotations.Nullable Instant v) {
            this.lastUsedTime = v;
            return this;
        }

        public Builder sourceIds(@org.jspecify.annotations.Nullable List<String> v) {
            this.sourceIds = v;
            return this;
        }

        public MemoryRecord build() {
            // Only the memory text is checked, and blank text counts as missing; every other field
            // may stay unset and takes the constructor's default.
            if (memory == null || memory.isBlank()) {
                throw new IllegalArgumentException("memory text is required (it is the source of truth)");
            }
            return new MemoryRecord(this);
        }
    }
}
