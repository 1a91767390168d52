package io.pelralix.memory.drift;

import java.util.List;

/**
 * The full, explainable result of assessing one candidate turn against a
 * {@link ConversationAnchors}. Distance fields are {@code 1 - similarity} clamped to
 * [0,1] (so higher means farther), while {@link #nearestSimilarity} is the raw cosine to
 * the nearest anchor; {@link #novelty} is {@code 1 - nearestSimilarity}, clamped, the term
 * that catches a thread on no anchor at all.
 */
public record DriftSignal(float score, DriftVerdict verdict, float goalDistance, float centroidDistance,
                          float novelty, String nearestAnchorId, float nearestSimilarity,
                          List<String> correctiveAnchorIds) {

    /** @return true when the verdict is {@link DriftVerdict#CORRECT} or {@link DriftVerdict#BLOCK}. */
    public boolean needsIntervention() {
        return verdict == DriftVerdict.CORRECT || verdict == DriftVerdict.BLOCK;
    }

    /** The "no anchor to drift from" result — a neutral, on-track signal. */
    public static DriftSignal onTrack() {
        return new DriftSignal(0f, DriftVerdict.ON_TRACK, 0f, 0f, 0f, null, 1f, List.of());
    }
}
