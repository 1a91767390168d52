/*
 * Carries the outcome of a rollup between nodes and renders it as JSON. The stream constructor and
 * writeTo must handle the same four fields in the same order: optional summary id, optional
 * summary, variable-length count, then the id list. A null summary id marks that no summary was
 * produced, and toXContent derives the rolled_up flag from it.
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

/**
 * Result of a rollup: the summary id and text (when one was produced) plus
 * the consolidated count and the ids of the source memories.
 */
public class MemoryRollupResponse extends ActionResponse implements ToXContentObject {

    private final String summaryId;
    private final String summary;
    private final long consolidated;
    private final List<String> sourceIds;

    public MemoryRollupResponse(String summaryId, String summary, long consolidated, List<String> sourceIds) {
        this.summaryId = summaryId;
        this.summary = summary;
        this.consolidated = consolidated;
        // A null list becomes an empty immutable list, so writeTo and toXContent can iterate it
        // without null checks; a non-null list is stored as passed, not copied.
        this.sourceIds = sourceIds == null ? List.of() : sourceIds;
    }

    public MemoryRollupResponse(StreamInput in) throws IOException {
        super(in);
        this.summaryId = in.readOptionalString();
        this.summary = in.readOptionalString();
        // Must stay paired with writeVLong in writeTo; changing either side alone breaks decoding
        // of the id list that follows.
        this.consolidated = in.readVLong();
        this.sourceIds = in.readStringList();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(summaryId);
        out.writeOptionalString(summary);
        out.writeVLong(consolidated);
        out.writeStringCollection(sourceIds);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        // rolled_up is true exactly when a summary id exists, so a response holding summary text
        // but no id still reports false.
        builder.field("rolled_up", summaryId != null);
        builder.field("consolidated", consolidated);
        if (summaryId != null) {
            builder.field("summary_id", summaryId);
        }
        if (summary != null) {
            builder.field("summary", summary);
        }
        builder.startArray("source_ids");
        for (String id : sourceIds) {
            builder.value(id);
        }
        builder.endArray();
        return builder.endObject();
    }

    public String summaryId() {
        return summaryId;
    }

    public String summary() {
        return summary;
    }

    public long consolidated() {
        return consolidated;
    }
}
