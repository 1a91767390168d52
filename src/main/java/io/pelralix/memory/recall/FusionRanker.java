package io.pelralix.memory.recall;

import io.pelralix.memory.model.MemoryRecord;
import io.pelralix.memory.model.RecallHit;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure hybrid ranking math: weighted lexical+vector blend, then time decay, then
 * salience modulation.
 *
 * <p>Score pipeline:
 * <ol>
 *   <li>Normalize each channel into {@code [0,1]} across the candidate set (min-max so
 *       BM25 and cosine are comparable), then blend:
 *       {@code base = (lexicalWeight * lexNorm + vectorWeight * vecNorm) / (lexicalWeight + vectorWeight)}.
 *       A candidate missing a channel contributes {@code 0} for that channel.</li>
 *   <li>Multiply by the time-decay multiplier from {@link DecayFunction}.</li>
 *   <li>Modulate by salience:
 *       {@code final = base * decay * (1 - salienceWeight + salienceWeight * clamp(salience))}.</li>
 * </ol>
 */
public final class FusionRanker {

    /**
     * Fuses and ranks candidates.
     *
     * @param candidates candidates with raw per-channel scores
     * @param cfg        weights + decay half-life
     * @param now        reference time for recency decay
     * @return {@link RecallHit}s sorted by final score descending, each carrying a
     *         per-component explanation
     */
    public List<RecallHit> rank(List<RecallCandidate> candidates, FusionConfig cfg, Instant now) {
        int n = candidates.size();
        if (n == 0) {
            return List.of();
        }

        // Min-max normalize each channel across the candidate set so BM25 (unbounded)
        // and cosine land in a comparable [0,1] range.
        float[] lexNorm = normalizeChannel(candidates, true);
        float[] vecNorm = normalizeChannel(candidates, false);

        float wSum = cfg.channelWeightSum(); // > 0 by FusionConfig invariant

        List<RecallHit> hits = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            MemoryRecord m = candidates.get(i).memory();

            float base = (cfg.lexicalWeight() * lexNorm[i] + cfg.vectorWeight() * vecNorm[i]) / wSum;
            float decay = DecayFunction.multiplier(now, m.lastUsedTime(), cfg.decayHalfLifeDays());
            float salience = clamp01(m.salience());
            float salienceMult = 1.0f - cfg.salienceWeight() + cfg.salienceWeight() * salience;

            float fused = base * decay * salienceMult;

            Map<String, Float> components = new LinkedHashMap<>();
            components.put("lexical", lexNorm[i]);
            components.put("vector", vecNorm[i]);
            components.put("base", base);
            components.put("decay", decay);
            components.put("salience", salienceMult);
            components.put("fused", fused);

            hits.add(new RecallHit(m, fused, components));
        }

        // Highest score first; tie-break newest-used first.
        hits.sort((a, b) -> {
            int c = Float.compare(b.score(), a.score());
            if (c != 0) {
                return c;
            }
            return b.memory().lastUsedTime().compareTo(a.memory().lastUsedTime());
        });
        return hits;
    }

    /** Min-max normalizes one channel; absent channel maps to {@code 0}. */
    private static float[] normalizeChannel(List<RecallCandidate> candidates, boolean lexical) {
        int n = candidates.size();
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        boolean any = false;
        for (RecallCandidate c : candidates) {
            Float s = lexical ? c.lexicalScore() : c.vectorScore();
            if (s == null) {
                continue;
            }
            any = true;
            if (s < min) {
                min = s;
            }
            if (s > max) {
                max = s;
            }
        }
        float[] out = new float[n];
        if (!any) {
            return out;
        }
        float range = max - min;
        for (int i = 0; i < n; i++) {
            Float s = lexical ? candidates.get(i).lexicalScore() : candidates.get(i).vectorScore();
            if (s == null) {
                out[i] = 0.0f;
            } else if (range == 0.0f) {
                // All present channel scores identical: they all rank equal on this channel.
                out[i] = 1.0f;
            } else {
                out[i] = (s - min) / range;
            }
        }
        return out;
    }

    private static float clamp01(float v) {
        if (v < 0.0f) {
            return 0.0f;
        }
        return v > 1.0f ? 1.0f : v;
    }
}
