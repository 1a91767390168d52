package io.pelralix.memory.drift;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The reference frame working-set drift is measured against: an optional
 * {@linkplain Anchor.Kind#GOAL goal}, a {@linkplain Anchor.Kind#CENTROID centroid}
 * folded from accepted turns, and a set of {@linkplain Anchor.Kind#CONSTRAINT
 * constraints}.
 *
 * <p>This class is <em>derived</em>: {@link #foldOnTopic(float[])} recomputes the
 * centroid from a turn vector, so nothing here is an independently-stored memory.
 * The goal and constraints are reference points the caller supplies.
 */
public final class ConversationAnchors {

    /** Stable id used for the centroid anchor. */
    public static final String CENTROID_ID = "centroid";

    private Anchor goal;
    private float[] centroid;
    private long centroidCount;
    private final List<Anchor> constraints = new ArrayList<>();

    /** Sets (or replaces) the goal anchor. */
    public ConversationAnchors goal(Anchor goal) {
        this.goal = goal;
        return this;
    }

    /** Adds a constraint anchor. */
    public ConversationAnchors addConstraint(Anchor constraint) {
        constraints.add(constraint);
        return this;
    }

    /**
     * Folds an accepted, on-topic turn into the running centroid. Callers must only
     * feed turns that were {@link DriftVerdict#ON_TRACK} under the configured policy
     * — folding an off-track turn would drag the attractor toward what the monitor
     * is trying to resist. See {@link VectorMath#foldCentroid}.
     */
    public void foldOnTopic(float[] turnVector) {
        centroid = VectorMath.foldCentroid(centroid, centroidCount, turnVector);
        centroidCount++;
    }

    public Anchor goal() {
        return goal;
    }

    /** The current centroid, or {@code null} if no on-topic turn has been folded. */
    public float[] centroid() {
        return centroid;
    }

    public long centroidCount() {
        return centroidCount;
    }

    public List<Anchor> constraints() {
        return Collections.unmodifiableList(constraints);
    }

    /** @return true if there is no goal, no centroid, and no constraint to measure against. */
    public boolean isEmpty() {
        return goal == null && centroid == null && constraints.isEmpty();
    }

    /**
     * Installs a previously persisted centroid along with its fold count. Only the
     * centroid is restored, matching what {@link #foldOnTopic} accumulates; the goal and
     * constraints remain caller-supplied.
     *
     * @param centroid the persisted centroid, or {@code null} for no accepted turns
     * @param count    how many turns the centroid aggregates
     */
    public ConversationAnchors restoreCentroid(float[] centroid, long count) {
        this.centroid = centroid;
        this.centroidCount = count;
        return this;
    }
}
