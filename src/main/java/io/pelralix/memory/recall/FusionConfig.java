/*
 * Holds the weights that blend a lexical and a vector ranking channel, plus a salience weight and
 * a decay half-life. The compact constructor rejects negative channel weights, a pair that are
 * both zero, and a salience weight outside [0,1], so channelWeightSum() is always positive.
 * defaults() and withDecayHalfLifeDays() both build through that constructor, so they pass the
 * same checks.
 */
package io.pelralix.memory.recall;

/**
 * Weights for scored fusion.
 *
 * @param lexicalWeight   weight of the BM25 channel (relative)
 * @param vectorWeight    weight of the kNN channel (relative)
 * @param decayHalfLifeDays half-life of the temporal decay, in days
 * @param salienceWeight  weight of the salience/recency rail, in [0,1]
 */
public record FusionConfig(float lexicalWeight, float vectorWeight, double decayHalfLifeDays,
        float salienceWeight) {

    public static final double DEFAULT_DECAY_HALF_LIFE_DAYS = 30.0;

    public FusionConfig {
        if (lexicalWeight < 0 || vectorWeight < 0) {
            throw new IllegalArgumentException("channel weights must be non-negative");
        }
        // The first check lets (0, 0) through, so this one is needed to rule out a zero sum.
        if (lexicalWeight + vectorWeight <= 0) {
            throw new IllegalArgumentException("at least one channel weight must be positive");
        }
        if (salienceWeight < 0 || salienceWeight > 1) {
            throw new IllegalArgumentException("salienceWeight must be in [0,1]");
        }
    }

    /** Balanced tilt: lexical 0.35, vector 0.65. */
    public static FusionConfig defaults() {
        // 0.35 + 0.65 sums to about 1, so each channel weight reads as a share of the total;
        // salience starts at 0.25.
        return new FusionConfig(0.35f, 0.65f, DEFAULT_DECAY_HALF_LIFE_DAYS, 0.25f);
    }

    /** A copy with a different decay half-life. */
    public FusionConfig withDecayHalfLifeDays(double days) {
        // The channel and salience checks run again on the copy; the half-life is passed through
        // as given.
        return new FusionConfig(lexicalWeight, vectorWeight, days, salienceWeight);
    }

    /** {@code lexicalWeight + vectorWeight}. */
    public float channelWeightSum() {
        return lexicalWeight + vectorWeight;
    }
}
