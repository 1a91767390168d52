/*
 * Per-org usage record that travels between nodes and renders as JSON with index usage, totals,
 * the raw embedding rows and a derived egress block. The egress block is neither stored nor
 * serialized; toXContent recomputes it from the embedding rows on each render. The canonical
 * constructor normalizes both lists, so every path, including the stream constructor, yields
 * non-null immutable lists.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;

/**
 * Per-org storage and embedding-volume figures.
 *
 * <p>The egress totals sum only the {@link EmbeddingUsageRow}s that left the
 * trust boundary.
 */
public record OrgUsage(
    String org,
    List<IndexUsage> indices,
    long totalDocs,
    long totalStoreBytes,
    List<EmbeddingUsageRow> embedding
) implements Writeable, ToXContentObject {

    /** Defensive copies for the list fields so the record is immutable. */
    public OrgUsage {
        indices = indices == null ? List.of() : List.copyOf(indices);
        embedding = embedding == null ? List.of() : List.copyOf(embedding);
    }

    public OrgUsage(StreamInput in) throws IOException {
        // Reads in the order writeTo writes: org, index list, doc count, store bytes, embedding
        // rows; the canonical constructor then applies its list normalization.
        this(
            in.readString(),
            in.readList(IndexUsage::new),
            in.readVLong(),
            in.readVLong(),
            in.readList(EmbeddingUsageRow::new)
        );
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(org);
        out.writeList(indices);
        out.writeVLong(totalDocs);
        out.writeVLong(totalStoreBytes);
        out.writeList(embedding);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("org", org);
        builder.startArray("indices");
        for (IndexUsage i : indices) {
            i.toXContent(builder, params);
        }
        builder.endArray();
        builder.field("total_docs", totalDocs);
        builder.field("total_store_bytes", totalStoreBytes);
        builder.startArray("embedding");
        for (EmbeddingUsageRow r : embedding) {
            r.toXContent(builder, params);
        }
        builder.endArray();
        // Sums calls, tokens and bytes over the rows whose leftBoundary is true; for example, rows
        // of 2 and 5 calls where only the second left the boundary give left_trust_boundary_calls
        // 5. With no qualifying rows, all three totals stay 0.
        long egressCalls = 0;
        long egressTokens = 0;
        long egressBytes = 0;
        for (EmbeddingUsageRow r : embedding) {
            if (r.leftBoundary()) {
                egressCalls += r.calls();
                egressTokens += r.tokens();
                egressBytes += r.bytes();
            }
        }
        builder.startObject("egress");
        builder.field("left_trust_boundary_calls", egressCalls);
        builder.field("left_trust_boundary_tokens", egressTokens);
        builder.field("left_trust_boundary_bytes", egressBytes);
        builder.endObject();
        return builder.endObject();
    }
}
