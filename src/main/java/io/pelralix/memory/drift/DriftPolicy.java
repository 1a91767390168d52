package io.pelralix.memory.drift;

/**
 * The weights and thresholds the {@link DriftMonitor} uses to turn raw similarity
 * terms into a {@link DriftVerdict}.
 *
 * <p>{@link #defaults()} is the conservative starting point (goal-dominant,
 * novelty as the independent trip-wire).
 */
public record DriftPolicy(float goalWeight, float centroidWeight, float noveltyWeight,
                          float nudgeAt, float correctAt, float blockAt) {

    public DriftPolicy {
        if (goalWeight < 0 || centroidWeight < 0 || noveltyWeight < 0) {
            throw new IllegalArgumentException("drift weights must be non-negative");
        }
        if (goalWeight + centroidWeight + noveltyWeight <= 0f) {
            throw new IllegalArgumentException("at least one drift weight must be positive");
        }
        if (!(0f <= nudgeAt && nudgeAt <= correctAt && correctAt <= blockAt && blockAt <= 1f)) {
            throw new IllegalArgumentException(
                "thresholds must satisfy 0 <= nudgeAt <= correctAt <= blockAt <= 1");
        }
    }

    /** Conservative defaults: goal-dominant, novelty as the off-topic trip-wire. */
    public static DriftPolicy defaults() {
        return new DriftPolicy(0.55f, 0.30f, 0.15f, 0.25f, 0.45f, 0.70f);
    }

    /** The sum of the weights. */
    public float weightSum() {
        return goalWeight + centroidWeight + noveltyWeight;
    }

    /** Maps a composite score to a verdict under this policy's thresholds. */
    public DriftVerdict verdictFor(float score) {
        if (score >= blockAt) {
            return DriftVerdict.BLOCK;
        }
        if (score >= correctAt) {
            return DriftVerdict.CORRECT;
        }
        if (score >= nudgeAt) {
            return DriftVerdict.NUDGE;
        }
        return DriftVerdict.ON_TRACK;
    }
}
