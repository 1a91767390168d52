package io.pelralix.memory.drift;

import java.util.Objects;

/**
 * A vector-space attractor the working set {@linkplain DriftMonitor is measured
 * against}: a {@code goal} (the objective the conversation must stay aligned
 * with), a {@code centroid} (the running mean of the accepted, on-topic turns), or a
 * {@code constraint} (an invariant the turn vector must not violate).
 *
 * <p>An {@code Anchor} is either a caller-supplied reference point or a derived
 * aggregate ({@link ConversationAnchors} folds one across a session) — never a stored
 * memory of its own.
 */
public record Anchor(String id, Kind kind, float[] vector, float weight) {

    /** The role an anchor plays in drift detection. */
    public enum Kind {
        /** The objective this conversation must stay aligned with. */
        GOAL,
        /** The running centroid of accepted, on-topic turn vectors. */
        CENTROID,
        /** A standing invariant a turn vector must not fall inside. */
        CONSTRAINT;
    }

    public Anchor {
        Objects.requireNonNull(id, "anchor id");
        Objects.requireNonNull(kind, "anchor kind");
        Objects.requireNonNull(vector, "anchor vector");
        if (vector.length == 0) {
            throw new IllegalArgumentException("anchor vector must be non-empty");
        }
        if (weight < 0f || weight > 1f) {
            throw new IllegalArgumentException("anchor weight must be in [0,1], was " + weight);
        }
    }

    /** A full-weight anchor. */
    public static Anchor of(String id, Kind kind, float[] vector) {
        return new Anchor(id, kind, vector, 1.0f);
    }
}
