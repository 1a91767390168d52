/*
 * Holds one page of memory records for a list reply. The records travel as a stream list and are
 * rendered as an object with a count and a memories array. Count is this page's length, not a
 * total across pages. Each record is flattened into id, text, fact type in wire form, pinned flag,
 * tags as a nested object and two epoch-millisecond timestamps.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.memory.model.MemoryRecord;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** The stored memories matching a list request, in one page. */
public class MemoryListResponse extends ActionResponse implements ToXContentObject {

    private final List<MemoryRecord> memories;

    public MemoryListResponse(final List<MemoryRecord> memories) {
        // List.copyOf takes an immutable snapshot and rejects null elements, and a null list
        // becomes empty.
        this.memories = memories == null ? List.of() : List.copyOf(memories);
    }

    public MemoryListResponse(final StreamInput in) throws IOException {
        super(in);
        this.memories = in.readList(MemoryRecord::new);
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        // Only the record list is written, so the stream constructor reads exactly one list back.
        out.writeList(memories);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("count", memories.size());
        builder.startArray("memories");
        for (final MemoryRecord m : memories) {
            builder.startObject();
            builder.field("id", m.id());
            builder.field("memory", m.memory());
            builder.field("fact_type", m.factType().toWire());
            builder.field("pinned", m.pinned());
            builder.startObject("tags");
            for (final Map.Entry<String, String> e : m.tags().entrySet()) {
                builder.field(e.getKey(), e.getValue());
            }
            builder.endObject();
            // Both timestamps must be non-null, because toEpochMilli is called on them directly
            // while rendering.
            builder.field("created_time", m.createdTime().toEpochMilli());
            builder.field("last_used_time", m.lastUsedTime().toEpochMilli());
            builder.endObject();
        }
        builder.endArray();
        return builder.endObject();
    }

    public List<MemoryRecord> memories() { return memories; }
}
