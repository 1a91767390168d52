/*
 * Reports a finished re-embed for one org: the source and target model names, the number of
 * memories migrated, and two flags, one for the source entries being dropped and one for
 * truncation. The stream constructor and writeTo share one field order. toXContent writes all six
 * fields every time under snake_case keys.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;

/** Outcome of a re-embed sweep: how many memories were migrated, whether the source was dropped. */
public class MemoryReembedResponse extends ActionResponse implements ToXContentObject {

    private final String org;
    private final String fromModel;
    private final String toModel;
    /**
     * Encoded with writeVLong and read back with readVLong; the two calls must stay paired.
     */
    private final long migrated;
    private final boolean sourceDropped;
    private final boolean truncated;

    public MemoryReembedResponse(String org, String fromModel, String toModel, long migrated,
                                 boolean sourceDropped, boolean truncated) {
        this.org = org;
        this.fromModel = fromModel;
        this.toModel = toModel;
        this.migrated = migrated;
        this.sourceDropped = sourceDropped;
        this.truncated = truncated;
    }

    public MemoryReembedResponse(StreamInput in) throws IOException {
        // All three strings use the non-optional string form, unlike the optional fields of the
        // put response.
        this.org = in.readString();
        this.fromModel = in.readString();
        this.toModel = in.readString();
        // This must be read as a VLong to match writeTo. Reading it with another width would
        // misalign the two booleans that follow.
        this.migrated = in.readVLong();
        this.sourceDropped = in.readBoolean();
        this.truncated = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(org);
        out.writeString(fromModel);
        out.writeString(toModel);
        out.writeVLong(migrated);
        out.writeBoolean(sourceDropped);
        out.writeBoolean(truncated);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("org", org);
        builder.field("from_model", fromModel);
        builder.field("to_model", toModel);
        builder.field("migrated", migrated);
        builder.field("source_dropped", sourceDropped);
        // Written even when false, so the truncated key is always present in the JSON.
        builder.field("truncated", truncated);
        return builder.endObject();
    }

    public String org() {
        return org;
    }

    public long migrated() {
        return migrated;
    }

    public boolean sourceDropped() {
        return sourceDropped;
    }

    public boolean truncated() {
        return truncated;
    }
}
