package io.pelralix.memory.drift;

import java.util.ArrayList;
import java.util.List;

/**
 * Assesses a turn vector against a {@link ConversationAnchors} reference frame and
 * returns a single, explainable {@link DriftSignal}.
 *
 * <p>The monitor is <em>pure</em>: {@link #assess} reads the anchors and returns a
 * value, mutating neither. The one stateful responsibility, folding an accepted
 * on-topic turn into the centroid, lives on
 * {@link ConversationAnchors#foldOnTopic(float[])}.
 *
 * <p>The composite score is the normalised weighted sum of three cosine terms:
 *
 * <ul>
 *   <li><b>Goal distance</b> — cosine distance to the goal anchor.
 *   <li><b>Centroid pull</b> — the same, against the accepted-turn centroid.
 *   <li><b>Novelty</b> — {@code 1 - max cosine similarity} across every anchor, so a
 *       vector that falls outside all of them scores high even when no single
 *       measure condemns it.
 * </ul>
 */
public final class DriftMonitor {

    /**
     * Scores the candidate turn vector against the anchors under the policy.
     *
     * @param anchors   the reference frame; may be {@code null} or empty, which yields
     *                  an {@link DriftSignal#onTrack() on-track} signal
     * @param candidate the turn vector being assessed
     * @param policy    weights and thresholds
     * @return the drift assessment; never {@code null}
     */
    public DriftSignal assess(ConversationAnchors anchors, float[] candidate, DriftPolicy policy) {
        if (anchors == null || anchors.isEmpty()) {
            return DriftSignal.onTrack();
        }

        final boolean hasGoal = anchors.goal() != null;
        final boolean hasCentroid = anchors.centroid() != null;

        // --- grounded terms: distances to the two measurable attractors ---
        final float goalDist = hasGoal
            ? clamp01(VectorMath.cosineDistance(candidate, anchors.goal().vector()))
            : 0f;
        final float centroidDist = hasCentroid
            ? clamp01(VectorMath.cosineDistance(candidate, anchors.centroid()))
            : 0f;

        // --- novelty: best similarity across every anchor (goal, centroid, constraints) ---
        float bestSim = Float.NEGATIVE_INFINITY;
        String nearestId = null;
        if (hasGoal) {
            final float s = VectorMath.cosine(candidate, anchors.goal().vector());
            if (s > bestSim) {
                bestSim = s;
                nearestId = anchors.goal().id();
            }
        }
        if (hasCentroid) {
            final float s = VectorMath.cosine(candidate, anchors.centroid());
            if (s > bestSim) {
                bestSim = s;
                nearestId = ConversationAnchors.CENTROID_ID;
            }
        }
        for (Anchor c : anchors.constraints()) {
            final float s = VectorMath.cosine(candidate, c.vector());
            if (s > bestSim) {
                bestSim = s;
                nearestId = c.id();
            }
        }
        final float novelty = clamp01(1.0f - bestSim);

        // --- weighted combination over the terms that actually have a reference ---
        float acc = 0f;
        float wSum = 0f;
        if (hasGoal) {
            acc += policy.goalWeight() * goalDist;
            wSum += policy.goalWeight();
        }
        if (hasCentroid) {
            acc += policy.centroidWeight() * centroidDist;
            wSum += policy.centroidWeight();
        }
        acc += policy.noveltyWeight() * novelty;
        wSum += policy.noveltyWeight();
        final float score = wSum == 0f ? 0f : acc / wSum;

        final DriftVerdict verdict = policy.verdictFor(score);

        // Corrective citations: the goal first, then the constraints by weight, highest first.
        final List<String> corrective = new ArrayList<>();
        if (hasGoal) {
            corrective.add(anchors.goal().id());
        }
        anchors.constraints().stream()
            .sorted((x, y) -> Float.compare(y.weight(), x.weight()))
            .forEach(constraint -> corrective.add(constraint.id()));

        return new DriftSignal(score, verdict, goalDist, centroidDist, novelty,
            nearestId, bestSim == Float.NEGATIVE_INFINITY ? 0f : bestSim, List.copyOf(corrective));
    }

    /** Clamps a term into [0,1]. */
    private static float clamp01(float v) {
        if (v < 0f) {
            return 0f;
        }
        return v > 1f ? 1f : v;
    }
}
