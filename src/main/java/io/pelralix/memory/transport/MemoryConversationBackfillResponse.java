/*
 * Summarizes a finished backfill: the org used, how many conversations and messages were migrated,
 * whether the source was dropped, and whether the run was truncated. The values are fixed at
 * construction, streamed in one order by writeTo and the stream constructor, and rendered as a
 * flat object with snake_case keys.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;

public class MemoryConversationBackfillResponse extends ActionResponse implements ToXContentObject {

    /**
     * Written with writeString rather than the optional form, unlike the request's default org.
     */
    private final String org;
    /**
     * The counts are streamed as variable-length longs, so small totals take few bytes.
     */
    private final long migratedConversations;
    private final long migratedMessages;
    private final boolean sourceDropped;
    private final boolean truncated;

    public MemoryConversationBackfillResponse(String org,
                                              long migratedConversations,
                                              long migratedMessages,
                                              boolean sourceDropped,
                                              boolean truncated) {
        this.org = org;
        this.migratedConversations = migratedConversations;
        this.migratedMessages = migratedMessages;
        this.sourceDropped = sourceDropped;
        this.truncated = truncated;
    }

    public MemoryConversationBackfillResponse(StreamInput in) throws IOException {
        // The field order must match writeTo exactly: org, the two counts, then the two flags.
        this.org = in.readString();
        this.migratedConversations = in.readVLong();
        this.migratedMessages = in.readVLong();
        this.sourceDropped = in.readBoolean();
        this.truncated = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(org);
        out.writeVLong(migratedConversations);
        out.writeVLong(migratedMessages);
        out.writeBoolean(sourceDropped);
        out.writeBoolean(truncated);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder b, ToXContent.Params p) throws IOException {
        // For example, org x with 12 conversations and 340 messages, source kept and not
        // truncated, renders org x, migrated_conversations 12, migrated_messages 340,
        // source_dropped false and truncated false.
        b.startObject();
        b.field("org", org);
        b.field("migrated_conversations", migratedConversations);
        b.field("migrated_messages", migratedMessages);
        b.field("source_dropped", sourceDropped);
        b.field("truncated", truncated);
        return b.endObject();
    }

    public String org() { return org; }
    public long migratedConversations() { return migratedConversations; }
    public long migratedMessages() { return migratedMessages; }
    public boolean sourceDropped() { return sourceDropped; }
    public boolean truncated() { return truncated; }
}
