package io.pelralix.memory.recall;

import java.time.Duration;
import java.time.Instant;

/**
 * Time decay applied to recalled memories so recency matters without hard cutoffs.
 *
 * <p>The decay multiplier is {@code 0.5 ^ (elapsedDays / halfLifeDays)}. A memory last
 * used exactly one half-life ago scores half as much; two half-lives ago scores a
 * quarter, and so on.
 */
public final class DecayFunction {

    private DecayFunction() {
    }

    /**
     * @param now            the reference time (query time)
     * @param lastUsedTime   when the memory was last used
     * @param halfLifeDays   half-life in days; {@code <= 0} means no decay
     * @return a multiplier in {@code [0, 1]}
     */
    public static float multiplier(Instant now, Instant lastUsedTime, double halfLifeDays) {
        if (halfLifeDays <= 0 || lastUsedTime == null) {
            return 1.0f;
        }
        long elapsedMillis = Duration.between(lastUsedTime, now).toMillis();
        if (elapsedMillis <= 0) {
            return 1.0f;
        }
        double elapsedDays = elapsedMillis / 86_400_000.0;
        double factor = Math.pow(0.5, elapsedDays / halfLifeDays);
        return (float) factor;
    }
}
