/*
 * Returns a list of history turns as WorkingRecord objects, both over the transport stream and as
 * JSON. The list is copied on construction and written and read through the record's own stream
 * form. It renders as a count plus a turns array, and each record writes its own entry.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.memory.model.WorkingRecord;

import java.io.IOException;
import java.util.List;

public class MemoryHistoryResponse extends ActionResponse implements ToXContentObject {
    private final List<WorkingRecord> turns;

    public MemoryHistoryResponse(List<WorkingRecord> turns) {
        // Null becomes an empty list. Otherwise List.copyOf makes an unmodifiable copy and throws
        // on null entries.
        this.turns = turns == null ? List.of() : List.copyOf(turns);
    }

    public MemoryHistoryResponse(StreamInput in) throws IOException {
        super(in);
        this.turns = in.readList(WorkingRecord::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeList(turns);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        // count is the list size, so it always equals the length of the turns array that follows.
        builder.field("count", turns.size());
        builder.startArray("turns");
        // Each WorkingRecord writes its own object into the open array.
        for (WorkingRecord turn : turns) turn.toXContent(builder, params);
        builder.endArray();
        builder.endObject();
        return builder;
    }

    public List<WorkingRecord> turns() { return turns; }
}
