/*
 * Carries the hits of one recall and its elapsed milliseconds, and moves them over the stream
 * protocol, into an XContent object, or into a plain text block.
 */
package io.pelralix.memory.model;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;

/** The recall output: the hits and the time the recall took. */
public record RecallResult(List<RecallHit> hits, long tookMillis) implements Writeable, ToXContentObject {

    public RecallResult(StreamInput in) throws IOException {
        // Reads the hit list and the time in the same order writeTo writes them; the time is a
        // variable-length long.
        this(in.readList(RecallHit::new), in.readVLong());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeList(hits);
        out.writeVLong(tookMillis);
    }

    /** Flatten the hits into a single text block, one "- memory" line per hit. */
    public String toContextBlock() {
        StringBuilder sb = new StringBuilder();
        for (RecallHit h : hits) {
            // Each hit adds one line, so hits with memories "a" and "b" give "- a\n- b\n"; an
            // empty hit list gives an empty string.
            sb.append("- ").append(h.memory().memory()).append('\n');
        }
        return sb.toString();
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("took_millis", tookMillis);
        builder.field("count", hits.size());
        builder.startArray("hits");
        for (RecallHit h : hits) {
            h.toXContent(builder, params);
        }
        builder.endArray();
        return builder.endObject();
    }
}
