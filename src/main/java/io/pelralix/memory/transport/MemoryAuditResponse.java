/*
 * Holds a list of audit records, streams it between nodes as a list of writeables, and renders it
 * as an object with a count and a records array.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.memory.model.AuditRecord;

import java.io.IOException;
import java.util.List;

public class MemoryAuditResponse extends ActionResponse implements ToXContentObject {

    private final List<AuditRecord> records;

    public MemoryAuditResponse(List<AuditRecord> records) {
        // Null input becomes an empty list; otherwise List.copyOf makes an unmodifiable copy,
        // which throws on null elements.
        this.records = records == null ? List.of() : List.copyOf(records);
    }

    public MemoryAuditResponse(StreamInput in) throws IOException {
        super(in);
        this.records = in.readList(AuditRecord::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeList(records);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        // count is the size of the list itself, so three records render count 3 followed by those
        // three objects in list order.
        builder.field("count", records.size());
        builder.startArray("records");
        for (AuditRecord r : records) r.toXContent(builder, params);
        builder.endArray();
        return builder.endObject();
    }

    public List<AuditRecord> records() { return records; }
}
