package io.pelralix.memory.recall;

import io.pelralix.memory.model.MemoryRecord;

/**
 * A retrieved memory plus the raw per-channel relevance scores contributed by
 * whichever retrieval channels (lexical and/or vector) surfaced it.
 *
 * <p>A candidate may have been found by the lexical (BM25) channel, the vector
 * (cosine) channel, or both. Either of the two channel scores may be
 * {@code null} to represent *absent from that channel*. At least one must be present.
 *
 * @param memory       the resolved memory
 * @param lexicalScore BM25 relevance score, or {@code null} if not matched lexically
 * @param vectorScore  cosine similarity relevance score, or {@code null} if not matched by vector
 */
public record RecallCandidate(MemoryRecord memory, Float lexicalScore, Float vectorScore) {

    public RecallCandidate {
        if (memory == null) {
            throw new IllegalArgumentException("candidate memory is required");
        }
        if (lexicalScore == null && vectorScore == null) {
            throw new IllegalArgumentException("candidate must have at least one channel score");
        }
    }

    /** Convenience factory for a lexical-only candidate. */
    public static RecallCandidate lexical(MemoryRecord m, float score) {
        return new RecallCandidate(m, score, null);
    }

    /** Convenience factory for a vector-only candidate. */
    public static RecallCandidate vector(MemoryRecord m, float score) {
        return new RecallCandidate(m, null, score);
    }

    /** Convenience factory for a candidate found by both channels. */
    public static RecallCandidate both(MemoryRecord m, float lexical, float vector) {
        return new RecallCandidate(m, lexical, vector);
    }
}
