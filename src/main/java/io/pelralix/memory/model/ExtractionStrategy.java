package io.pelralix.memory.model;

import java.util.List;
import java.util.Locale;

/**
 * A named extraction strategy — which {@link FactType} it targets and the LLM instruction that
 * drives extraction. When no strategy list is supplied, the {@link #defaults()} are used.
 *
 * <p>The per-strategy prompts live here so the three shipped behaviors are fully declarative.
 */
public record ExtractionStrategy(FactType factType, String prompt) {

    private static final String SEMANTIC_PROMPT = "You are a fact-extraction agent. From the conversation, extract atomic, self-contained"
        + " facts worth remembering long-term (entities, decisions, constraints). Return ONLY a JSON array of strings,"
        + " one fact per element. If there are no durable facts, return [].";

    private static final String PREFERENCE_PROMPT = "You are a preference-extraction agent. From the conversation, extract durable preferences of"
        + " the user or agent — how they like things done (units, formats, tone, defaults, constraints they always want"
        + " honored). Exclude one-off requests and transient state. Return ONLY a JSON array of strings, one preference"
        + " per element. If there are no durable preferences, return [].";

    private static final String SUMMARY_PROMPT = "You are a summarization agent. Write a concise, self-contained summary of the conversation that"
        + " preserves the durable outcome, decisions, and open threads a future session would need. Return ONLY a JSON"
        + " array with a single summary string. If there is nothing worth summarizing, return [].";

    /** Durable facts (the generic, default capture). */
    public static ExtractionStrategy semantic() {
        return new ExtractionStrategy(FactType.SEMANTIC, SEMANTIC_PROMPT);
    }

    /** Durable user/agent preferences. */
    public static ExtractionStrategy preference() {
        return new ExtractionStrategy(FactType.PREFERENCE, PREFERENCE_PROMPT);
    }

    /** A condensed summary of the turn. */
    public static ExtractionStrategy summary() {
        return new ExtractionStrategy(FactType.SUMMARY, SUMMARY_PROMPT);
    }

    /** The strategies used when none are supplied: extract durable facts. */
    public static List<ExtractionStrategy> defaults() {
        return List.of(semantic());
    }

    /** Parse an extraction-strategy wire name; only the three strategy fact types are accepted. */
    public static ExtractionStrategy fromWire(String wire) {
        FactType type = FactType.fromWire(wire);
        return switch (type) {
            case SEMANTIC -> semantic();
            case PREFERENCE -> preference();
            case SUMMARY -> summary();
            default -> throw new IllegalArgumentException("not an extraction strategy: [" + wire
                + "] (expected one of semantic, preference, summary)");
        };
    }

    /** The wire name (the fact type this strategy extracts): {@code semantic} / {@code preference} / {@code summary}. */
    public String toWire() {
        return factType.toWire();
    }

    @Override
    public String toString() {
        return "ExtractionStrategy[" + factType.name().toLowerCase(Locale.ROOT) + "]";
    }
}
