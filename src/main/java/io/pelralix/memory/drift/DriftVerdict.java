package io.pelralix.memory.drift;

/**
 * The verdict on a turn, in increasing severity.
 */
public enum DriftVerdict {
    /** The turn sits on the goal and centroid; no action. */
    ON_TRACK,
    /** Mild lean off the attractor; worth attending to, not yet a problem. */
    NUDGE,
    /** The conversation has wandered; surface the grounding to re-anchor on. */
    CORRECT,
    /** The most severe verdict; the turn should be held, reviewed, or ended. */
    BLOCK
}
