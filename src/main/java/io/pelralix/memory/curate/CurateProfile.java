/*
 * Turns a loosely typed map, such as a parsed JSON object, into a validated memory profile of
 * kinds, word lists, compiled patterns, rules and size limits, or throws IllegalArgumentException
 * on the first bad value. The private constructor is the only path. It checks every top-level key
 * first, then reads the kinds before anything else, because every later field that names a kind is
 * checked against them through requireKind. After construction the profile is read through
 * accessors. neutral() builds the default profile from a built-in map through the same parse, and
 * toXContent writes a summary with sorted sets and rule counts.
 */
package io.pelralix.memory.curate;

import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.memory.learn.LearnProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The vertical's memory recipe, as readable data.
 *
 * <p>A profile names the kinds of remembered fact, which kinds are pinned, fixed, dropped or
 * uncapped, the word lists and vocabulary used to compare and find facts, the rules that
 * reclassify, require and resolve facts over time, and the limits on memory size. Every field
 * is validated and capped when the profile is parsed, and an unknown field is rejected.
 *
 * <p>A vertical that supplies no profile gets {@link #neutral()}.
 */
public final class CurateProfile implements ToXContentObject {

    /** Name of the default profile. */
    public static final String NEUTRAL = "neutral";
    /** A temporal target that drops the fact rather than naming a kind. */
    public static final String DROP = "drop";

    /**
     * Upper bound on the length of each owner-supplied regex, checked in compile before the
     * pattern is built.
     */
    public static final int MAX_PATTERN_LENGTH = 2000;
    /**
     * Shared cap: the entry count of any string list or rule list, the number of synonym pairs,
     * and the total number of words across all vocabulary topics.
     */
    public static final int MAX_LIST = 500;
    /** A vertical names its kinds; it does not catalogue the world. */
    public static final int MAX_KINDS = 64;

    /** The shape every kind name must have. */
    private static final Pattern KIND_NAME = Pattern.compile("[a-z][a-z0-9_]{0,31}");
    /** The shape of sources, protected sources and vocabulary topics. */
    private static final Pattern LABEL = Pattern.compile("[a-z][a-z0-9_-]{0,31}");

    /** Where a reclassify rule applies. */
    public enum Mode { EXCHANGE, FACTS }

    /** A rule that files a matching fact under another kind. */
    public record Reclassify(String kind, Pattern pattern, Set<Mode> modes) {}

    /** A kind, the pattern its facts must match, and the kind to use otherwise. */
    public record Require(String kind, Pattern pattern, String otherwise) {}

    /** The kinds a fact of this kind resolves to by time; a target may be {@link #DROP}. */
    public record Temporal(String kind, String past, String future,
                           String dated, String undated) {}

    /** Phrases that say something stopped or changed. Neutral about the domain. */
    public static final List<String> DEFAULT_CHANGE_WORDS = List.of(
        "no longer", "not anymore", "not any more", "anymore", "instead", "now", "stopped", "used to");

    /** Words that flip the meaning of a fact, which a lexical match cannot see. */
    public static final List<String> DEFAULT_NEGATION_WORDS = List.of(
        "not", "no", "never", "avoid", "avoids", "dislike", "dislikes",
        "won't", "doesn't", "don't", "isn't", "hate", "hates");

    /** Words with no subject of their own. */
    public static final Set<String> DEFAULT_FILLER_WORDS = Set.of(
        "the", "and", "for", "with", "his", "her", "their", "they", "she", "him", "too",
        "are", "was", "has", "have", "had", "now", "longer", "anymore", "instead",
        "not", "doesn", "don", "does", "want", "wants", "keep", "this", "that",
        "should", "mind", "fine", "any", "more");

    /** Default stop words, kept separate from the filler words. */
    public static final Set<String> DEFAULT_STOP_WORDS = Set.of(
        "a", "an", "the", "and", "or", "of", "to", "in", "at", "on", "for", "with", "by",
        "from", "as", "is", "are", "was", "were", "be", "been", "has", "have", "had",
        "it", "its", "their", "they", "them", "he", "she", "his", "her",
        "this", "that", "these", "those", "who", "which",
        "usually", "typically", "tends", "tend", "often", "always", "generally",
        "mostly", "also", "very", "likes", "like", "prefers", "prefer", "enjoys", "enjoy");

    private final String name;
    private final String description;
    private final String subject;
    private final String assistant;
    private final String userLabel;
    private final String assistantLabel;
    private final String preamble;

    /**
     * Kept as a LinkedHashMap so declaration order survives: the first declared kind becomes the
     * default kind when none is named, and toXContent writes kinds in this order.
     */
    private final LinkedHashMap<String, String> kinds;
    private final String defaultKind;
    private final Set<String> pinnedKinds;
    private final Set<String> fixedKinds;
    private final Set<String> protectedSources;
    /**
     * Unlike protectedSources, these tags are not checked against LABEL; any string list is
     * accepted.
     */
    private final Set<String> hiddenTags;
    /**
     * Holds whatever the profile lists, with "learn:" appended at the end when it was not already
     * listed.
     */
    private final List<String> ownedTopicPrefixes;
    private final Set<String> dropKinds;
    private final Set<String> uncappedKinds;
    private final String source;

    private final List<String> changeWords;
    private final List<String> negationWords;
    private final Set<String> fillerWords;
    private final Set<String> stopWords;
    /**
     * Both the words and their canonical forms are lowercased at parse time.
     */
    private final Map<String, String> synonyms;
    private final Map<String, List<String>> vocabulary;
    /**
     * Reverse index of vocabulary, from each word to its single topic, built by topicIndex.
     */
    private final Map<String, String> topicOf;

    private final List<Reclassify> reclassify;
    private final List<Require> require;
    private final List<Temporal> temporal;
    private final List<Pattern> trivia;
    /**
     * Null when the profile gives no trivia_tail; entityPattern below follows the same rule.
     */
    private final Pattern triviaTail;
    private final List<Pattern> advice;
    private final Pattern entityPattern;

    /**
     * Each limit is range-checked in intIn; see the constructor for defaults and bounds.
     */
    private final int maxFacts;
    private final int minText;
    private final int maxText;
    private final int maxHeld;

    private final List<String> promptAddendum;
    private final List<String> consolidateAddendum;

    /**
     * Null when the matching word list is empty, so a caller must handle a missing pattern.
     */
    private final Pattern changePattern;
    private final Pattern negationPattern;

    /** How observations become rollup facts. */
    private final LearnProfile learn;

    /**
     * The map passed to parse, or an empty map when parse got null; it is not rebuilt from the
     * parsed fields.
     */
    private final Map<String, Object> rawSource;

    /**
     * Returns the same instance on every call, built once by NeutralHolder.
     */
    public static CurateProfile neutral() {
        return NeutralHolder.PROFILE;
    }

    /** Holds the neutral profile so it is parsed on first use rather than when this class loads. */
    private static final class NeutralHolder {
        /**
         * This nested class initializes only when neutral() reads it, so by then the outer class's
         * statics, including KNOWN_KEYS declared below the constructor, are set. A parse failure
         * here would surface as an ExceptionInInitializerError.
         */
        private static final CurateProfile PROFILE =
            CurateProfile.parse(NEUTRAL, neutralSource());
    }

    /**
     * Goes through the same validation as any supplied profile. Seven kinds, default "fact", with
     * "constraint" both pinned and fixed, which shows that the kind sets may overlap.
     */
    private static Map<String, Object> neutralSource() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("description", "Vertical-neutral default: general kinds, constraints pinned, no domain rules.");
        Map<String, Object> kinds = new LinkedHashMap<>();
        kinds.put("fact", "a durable fact about the subject");
        kinds.put("preference", "what they prefer or how they like things done");
        kinds.put("dislike", "what to steer away from");
        kinds.put("constraint", "a requirement that must always be respected (accessibility, allergy, legal or policy limits); only when stated");
        kinds.put("relationship", "who or what they are connected to");
        kinds.put("event", "something that happened or is scheduled, with its date");
        kinds.put("profile", "stable attributes of who they are, relevant to the work");
        m.put("kinds", kinds);
        m.put("default_kind", "fact");
        m.put("pinned_kinds", List.of("constraint"));
        m.put("fixed_kinds", List.of("constraint", "relationship"));
        return m;
    }

    /**
     * A null source becomes an empty map, which then fails in parseKinds, because at least one
     * kind is required. For example, parse("x", null) throws "must name at least one kind".
     */
    public static CurateProfile parse(String name, Map<String, Object> src) {
        return new CurateProfile(name, src == null ? Map.of() : src);
    }

    private CurateProfile(String name, Map<String, Object> src) {
        this.name = name;
        this.rawSource = src;

        // Runs before any field is read, so a misspelt key fails even when the rest is valid. Only
        // top-level keys are checked here.
        for (String key : src.keySet()) {
            if (KNOWN_KEYS.contains(key) == false) {
                throw new IllegalArgumentException("unknown curate profile field [" + key + "]");
            }
        }

        // Each str call rejects a non-string value and any string over 4000 characters; preamble
        // alone defaults to null.
        this.description = str(src, "description", "");
        this.subject = str(src, "subject", "user");
        this.assistant = str(src, "assistant", "the assistant");
        this.userLabel = str(src, "user_label", "User");
        this.assistantLabel = str(src, "assistant_label", "Assistant");
        this.preamble = str(src, "preamble", null);

        // Must come first: requireKind, kindSet and the rule parsers below all read this.kinds.
        this.kinds = parseKinds(src.get("kinds"));
        // Safe to take the first key, since parseKinds has already thrown on an empty kind map.
        this.defaultKind = str(src, "default_kind", kinds.keySet().iterator().next());
        requireKind("default_kind", defaultKind);

        // Each name must already be a kind, and duplicates collapse. The same kind may appear in
        // several of these sets.
        this.pinnedKinds = kindSet(src, "pinned_kinds");
        this.fixedKinds = kindSet(src, "fixed_kinds");
        this.dropKinds = kindSet(src, "drop_kinds");
        this.uncappedKinds = kindSet(src, "uncapped_kinds");
        this.protectedSources = labelSet(src, "protected_sources");
        this.hiddenTags = Set.copyOf(strings(src, "hidden_tags"));
        // Copied into an ArrayList because the reserved prefix may need to be appended.
        List<String> owned = new ArrayList<>(strings(src, "owned_topic_prefixes"));
        if (owned.contains("learn:") == false) {
            owned.add("learn:"); // always reserved, whatever the profile lists
        }
        this.ownedTopicPrefixes = List.copyOf(owned);
        // The fact source label defaults to "curator" and must match LABEL, like the protected
        // sources.
        this.source = str(src, "source", "curator");
        if (LABEL.matcher(source).matches() == false) {
            throw new IllegalArgumentException("curate profile [source] must match " + LABEL.pattern());
        }

        // containsKey, not a null check, decides between defaults and the profile's list. A
        // present key with a null value or an empty list gives an empty list, not the defaults,
        // and later a null changePattern.
        this.changeWords = src.containsKey("change_words") ? words(src, "change_words") : DEFAULT_CHANGE_WORDS;
        this.negationWords = src.containsKey("negation_words") ? words(src, "negation_words") : DEFAULT_NEGATION_WORDS;
        // Set.copyOf tolerates the duplicates that words() may return, keeping one of each.
        this.fillerWords = src.containsKey("filler_words") ? Set.copyOf(words(src, "filler_words")) : DEFAULT_FILLER_WORDS;
        this.stopWords = src.containsKey("stop_words") ? Set.copyOf(words(src, "stop_words")) : DEFAULT_STOP_WORDS;
        this.synonyms = parseSynonyms(src.get("synonyms"));
        this.vocabulary = parseVocabulary(src.get("vocabulary"));
        // Derived after vocabulary is parsed, and throws if a word sits under two topics.
        this.topicOf = topicIndex(vocabulary);

        // The rule parsers check their kind and target names against the kinds read above.
        this.reclassify = parseReclassify(src.get("reclassify"));
        this.require = parseRequire(src.get("require"));
        this.temporal = parseTemporal(src.get("temporal"));
        this.trivia = patterns(src, "trivia");
        // Non-string values are turned into text with String.valueOf before they are compiled.
        this.triviaTail = src.get("trivia_tail") == null ? null
            : compile("trivia_tail", String.valueOf(src.get("trivia_tail")));
        this.advice = patterns(src, "advice");
        this.entityPattern = src.get("entity_pattern") == null ? null
            : compile("entity_pattern", String.valueOf(src.get("entity_pattern")));

        // max_facts may be 0; the other limits have a minimum of at least 1.
        this.maxFacts = intIn(src, "max_facts", 30, 0, 10_000);
        this.minText = intIn(src, "min_text", 3, 1, 100);
        // Reads after min_text because its lower bound is minText. For example, min_text 50 with
        // max_text 40 fails with "must be in [50, 4000]".
        this.maxText = intIn(src, "max_text", 300, minText, 4_000);
        this.maxHeld = intIn(src, "max_held", 200, 1, 2_000);

        this.promptAddendum = List.copyOf(strings(src, "prompt_addendum"));
        this.consolidateAddendum = List.copyOf(strings(src, "consolidate_addendum"));

        // Built once, since the phrases are fixed at parse.
        this.changePattern = phrasePattern(this.changeWords);
        // Both patterns come from the already lowercased and trimmed word lists.
        this.negationPattern = phrasePattern(this.negationWords);

        // learn may be absent or an object; any other value, such as a list or a string, is
        // rejected here.
        Object learnSrc = src.get("learn");
        if (learnSrc != null && (learnSrc instanceof Map) == false) {
            throw new IllegalArgumentException("curate profile [learn] must be an object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> learnMap = learnSrc == null ? null : (Map<String, Object>) learnSrc;
        // Parsed last, given this profile's kind names; a null map is passed through when learn is
        // absent.
        this.learn = LearnProfile.parse(learnMap, this.kinds.keySet());
    }

    /** Every field this model knows, so a misspelt one fails where it is written. */
    private static final Set<String> KNOWN_KEYS = Set.of(
        "description", "subject", "assistant", "user_label", "assistant_label", "preamble",
        "kinds", "default_kind", "pinned_kinds", "fixed_kinds", "drop_kinds", "uncapped_kinds",
        "protected_sources", "hidden_tags", "owned_topic_prefixes", "source",
        "change_words", "negation_words", "filler_words", "stop_words",
        "synonyms", "vocabulary",
        "reclassify", "require", "temporal", "trivia", "trivia_tail", "advice", "entity_pattern",
        "max_facts", "min_text", "max_text", "max_held",
        "prompt_addendum", "consolidate_addendum", "learn");

    /** Either a map of kind to what it is, or a bare list of kinds with empty descriptions. */
    private static LinkedHashMap<String, String> parseKinds(Object o) {
        // Values that are null become empty descriptions. A list input gives every kind an empty
        // description, and repeated names collapse, so ["fact", "fact", "event"] yields two kinds.
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        if (o instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                out.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
            }
        } else if (o instanceof Collection<?> c) {
            for (Object k : c) {
                out.put(String.valueOf(k), "");
            }
        } else if (o != null) {
            // A scalar, such as a single string, is neither form and is rejected.
            throw new IllegalArgumentException("curate profile [kinds] must be an object of kind to description,"
                + " or a list of kinds");
        }
        if (out.isEmpty()) {
            throw new IllegalArgumentException("curate profile [kinds] must name at least one kind");
        }
        // The count is checked after duplicates have merged, then every name is checked against
        // KIND_NAME.
        if (out.size() > MAX_KINDS) {
            throw new IllegalArgumentException("curate profile [kinds] may name at most " + MAX_KINDS + " kinds");
        }
        for (String k : out.keySet()) {
            if (KIND_NAME.matcher(k).matches() == false) {
                throw new IllegalArgumentException("curate profile kind [" + k + "] must match " + KIND_NAME.pattern());
            }
        }
        return out;
    }

    /**
     * A null kind fails as well, with "[null]" in the message. Only valid once this.kinds is
     * assigned.
     */
    private void requireKind(String field, String kind) {
        if (kind != null && kinds.containsKey(kind)) {
            return;
        }
        throw new IllegalArgumentException("curate profile [" + field + "] names [" + kind
            + "], which is not one of its kinds");
    }

    /**
     * Set.copyOf gives an unmodifiable set whose iteration order is unspecified, which is why
     * toXContent sorts these sets before writing them.
     */
    private Set<String> kindSet(Map<String, Object> src, String field) {
        Set<String> out = new LinkedHashSet<>();
        for (String k : strings(src, field)) {
            requireKind(field, k);
            out.add(k);
        }
        return Set.copyOf(out);
    }

    /**
     * Same dedup and copy as kindSet, but entries are checked against the LABEL shape rather than
     * against the kinds.
     */
    private static Set<String> labelSet(Map<String, Object> src, String field) {
        Set<String> out = new LinkedHashSet<>();
        for (String s : strings(src, field)) {
            if (LABEL.matcher(s).matches() == false) {
                throw new IllegalArgumentException("curate profile [" + field + "] entry ["
                    + s + "] must match " + LABEL.pattern());
            }
            out.add(s);
        }
        return Set.copyOf(out);
    }

    /**
     * An absent or null field reads as an empty list. A bare string is rejected, not wrapped, and
     * any null element fails. Other values are stringified, so 5 becomes "5". The size cap is
     * checked before any element is converted.
     */
    private static List<String> strings(Map<String, Object> src, String field) {
        Object o = src.get(field);
        if (o == null) {
            return List.of();
        }
        if (o instanceof Collection<?> c) {
            if (c.size() > MAX_LIST) {
                throw new IllegalArgumentException("curate profile [" + field + "] may hold at most "
                    + MAX_LIST + " entries");
            }
            List<String> out = new ArrayList<>();
            for (Object v : c) {
                if (v == null) {
                    throw new IllegalArgumentException("curate profile [" + field + "] may not contain null");
                }
                out.add(String.valueOf(v));
            }
            return out;
        }
        throw new IllegalArgumentException("curate profile [" + field + "] must be a list");
    }

    /**
     * Normalizes each entry by trimming and lowercasing, so " Used To " becomes "used to"; an
     * entry that is blank after trimming fails.
     */
    private static List<String> words(Map<String, Object> src, String field) {
        List<String> out = new ArrayList<>();
        for (String w : strings(src, field)) {
            String t = w.trim().toLowerCase(Locale.ROOT);
            if (t.isEmpty()) {
                throw new IllegalArgumentException("curate profile [" + field + "] may not contain an empty word");
            }
            out.add(t);
        }
        return List.copyOf(out);
    }

    /**
     * Returns dflt only when the field is absent or null. The 4000-character cap is inclusive, so
     * a 4001-character string fails.
     */
    private static String str(Map<String, Object> src, String field, String dflt) {
        Object o = src.get(field);
        if (o == null) {
            return dflt;
        }
        if (o instanceof String s) {
            if (s.length() > 4000) {
                throw new IllegalArgumentException("curate profile [" + field + "] is too long");
            }
            return s;
        }
        throw new IllegalArgumentException("curate profile [" + field + "] must be a string");
    }

    /**
     * Accepts a Number or a numeric string. A Number goes through intValue, so 12.9 reads as 12,
     * and a string is trimmed first, so " 40 " reads as 40. Both bounds are inclusive.
     */
    private static int intIn(Map<String, Object> src, String field, int dflt, int min, int max) {
        Object o = src.get(field);
        if (o == null) {
            return dflt;
        }
        int v;
        if (o instanceof Number n) {
            v = n.intValue();
        } else {
            try {
                v = Integer.parseInt(String.valueOf(o).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("curate profile [" + field + "] must be an integer");
            }
        }
        if (v < min || v > max) {
            throw new IllegalArgumentException("curate profile [" + field + "] must be in [" + min + ", " + max + "]");
        }
        return v;
    }

    /** Compiles an owner-supplied regex, case-insensitive, after capping its length. */
    private static Pattern compile(String field, String regex) {
        if (regex.length() > MAX_PATTERN_LENGTH) {
            throw new IllegalArgumentException("curate profile [" + field + "] pattern is longer than " + MAX_PATTERN_LENGTH);
        }
        try {
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            throw new IllegalArgumentException("curate profile [" + field + "] pattern does not compile: " + e.getDescription());
        }
    }

    /**
     * Each list entry is compiled separately under the same field name, so an error does not say
     * which entry failed.
     */
    private static List<Pattern> patterns(Map<String, Object> src, String field) {
        List<Pattern> out = new ArrayList<>();
        for (String p : strings(src, field)) {
            out.add(compile(field, p));
        }
        return List.copyOf(out);
    }

    /**
     * Keys and values are lowercased. A non-map value is rejected, and the pair count is capped at
     * MAX_LIST.
     */
    private static Map<String, String> parseSynonyms(Object o) {
        if (o == null) {
            return Map.of();
        }
        if (o instanceof Map<?, ?> m) {
            if (m.size() > MAX_LIST) {
                throw new IllegalArgumentException("curate profile [synonyms] may hold at most " + MAX_LIST + " entries");
            }
            Map<String, String> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                out.put(String.valueOf(e.getKey()).toLowerCase(Locale.ROOT),
                    String.valueOf(e.getValue()).toLowerCase(Locale.ROOT));
            }
            return Map.copyOf(out);
        }
        throw new IllegalArgumentException("curate profile [synonyms] must be an object of word to canonical word");
    }

    /** Topics to single words; the topic count and the total word count are capped separately. */
    private static Map<String, List<String>> parseVocabulary(Object o) {
        if (o == null) {
            return Map.of();
        }
        if ((o instanceof Map<?, ?>) == false) {
            throw new IllegalArgumentException(
                "curate profile [vocabulary] must be an object of topic to a list of words");
        }
        Map<?, ?> m = (Map<?, ?>) o;
        if (m.size() > 64) {
            throw new IllegalArgumentException("curate profile [vocabulary] may hold at most 64 topics");
        }
        Map<String, List<String>> out = new LinkedHashMap<>();
        int total = 0;
        for (Map.Entry<?, ?> e : m.entrySet()) {
            String topic = String.valueOf(e.getKey()).trim().toLowerCase(Locale.ROOT);
            if (LABEL.matcher(topic).matches() == false) {
                throw new IllegalArgumentException("curate profile [vocabulary] topic [" + topic
                    + "] must match " + LABEL.pattern());
            }
            if ((e.getValue() instanceof Collection<?>) == false || ((Collection<?>) e.getValue()).isEmpty()) {
                throw new IllegalArgumentException("curate profile [vocabulary] topic [" + topic
                    + "] must be a non-empty list of words");
            }
            List<String> words = new ArrayList<>();
            for (Object w : (Collection<?>) e.getValue()) {
                String t = String.valueOf(w).trim().toLowerCase(Locale.ROOT);
                // Only a literal space marks a multi-word entry; each word is trimmed and
                // lowercased first.
                if (t.isEmpty() || t.contains(" ")) {
                    throw new IllegalArgumentException("curate profile [vocabulary] topic [" + topic
                        + "] words must be single words");
                }
                words.add(t);
            }
            total += words.size();
            if (total > MAX_LIST) {
                throw new IllegalArgumentException("curate profile [vocabulary] may hold at most " + MAX_LIST + " words");
            }
            out.put(topic, List.copyOf(words));
        }
        // Wrapped rather than copied with Map.copyOf so that topic order from the LinkedHashMap is
        // kept for toXContent.
        return Collections.unmodifiableMap(out);
    }

    /** Each word under exactly one topic. */
    private static Map<String, String> topicIndex(Map<String, List<String>> vocabulary) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : vocabulary.entrySet()) {
            for (String w : e.getValue()) {
                String was = out.put(w, e.getKey());
                if (was != null && was.equals(e.getKey()) == false) {
                    throw new IllegalArgumentException("curate profile [vocabulary] word [" + w
                        + "] is under two topics [" + was + "] and [" + e.getKey() + "]");
                }
            }
        }
        return Map.copyOf(out);
    }

    /** The rule lists are lists of maps, which cannot be read through {@code strings}. */
    private List<Map<String, Object>> objects(Object o, String field) {
        if (o == null) {
            return List.of();
        }
        if (o instanceof Collection<?> c) {
            if (c.size() > MAX_LIST) {
                throw new IllegalArgumentException("curate profile [" + field + "] may hold at most "
                    + MAX_LIST + " entries");
            }
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object v : c) {
                if (v instanceof Map<?, ?> m) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    m.forEach((k, val) -> entry.put(String.valueOf(k), val));
                    out.add(entry);
                } else {
                    throw new IllegalArgumentException("curate profile [" + field + "] entries must be objects");
                }
            }
            return out;
        }
        throw new IllegalArgumentException("curate profile [" + field + "] must be a list of objects");
    }

    /**
     * Each rule needs an existing kind and a pattern. The modes are checked before the pattern is
     * compiled, so a bad mode is reported first.
     */
    private List<Reclassify> parseReclassify(Object o) {
        List<Reclassify> out = new ArrayList<>();
        for (Map<String, Object> e : objects(o, "reclassify")) {
            String kind = str(e, "kind", null);
            requireKind("reclassify.kind", kind);
            String pattern = str(e, "pattern", null);
            if (pattern == null) {
                throw new IllegalArgumentException("curate profile [reclassify] entries need a pattern");
            }
            Set<Mode> modes = new LinkedHashSet<>();
            List<String> named = strings(e, "modes");
            // An absent, null or empty modes list means the rule applies in both modes.
            if (named.isEmpty()) {
                modes.add(Mode.EXCHANGE);
                modes.add(Mode.FACTS);
            }
            for (String m : named) {
                try {
                    // Mode names are case-insensitive, so "Facts" becomes FACTS. An unknown name's
                    // IllegalArgumentException from valueOf is replaced by one that lists the
                    // allowed values.
                    modes.add(Mode.valueOf(m.toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException ex) {
                    throw new IllegalArgumentException("curate profile [reclassify.modes] entry [" + m
                        + "] must be exchange or facts");
                }
            }
            out.add(new Reclassify(kind, compile("reclassify.pattern", pattern), Set.copyOf(modes)));
        }
        return List.copyOf(out);
    }

    /**
     * Both kind and otherwise must be existing kinds, and they are checked before the pattern is
     * read, so a missing pattern is reported only once the names are valid.
     */
    private List<Require> parseRequire(Object o) {
        List<Require> out = new ArrayList<>();
        for (Map<String, Object> e : objects(o, "require")) {
            String kind = str(e, "kind", null);
            requireKind("require.kind", kind);
            String otherwise = str(e, "otherwise", null);
            requireKind("require.otherwise", otherwise);
            String pattern = str(e, "pattern", null);
            if (pattern == null) {
                throw new IllegalArgumentException("curate profile [require] entries need a pattern");
            }
            out.add(new Require(kind, compile("require.pattern", pattern), otherwise));
        }
        return List.copyOf(out);
    }

    /**
     * Only the kind is required. Each of the four targets may be absent (null), DROP, or an
     * existing kind.
     */
    private List<Temporal> parseTemporal(Object o) {
        List<Temporal> out = new ArrayList<>();
        for (Map<String, Object> e : objects(o, "temporal")) {
            String kind = str(e, "kind", null);
            requireKind("temporal.kind", kind);
            out.add(new Temporal(kind,
                target(e, "past"), target(e, "future"), target(e, "dated"), target(e, "undated")));
        }
        return List.copyOf(out);
    }

    /**
     * A target may be absent, so it returns null, or DROP, returned as is. Any other value must
     * name a kind.
     */
    private String target(Map<String, Object> e, String field) {
        String t = str(e, field, null);
        if (t == null || DROP.equals(t)) {
            return t;
        }
        requireKind("temporal." + field, t);
        return t;
    }

    /** A phrase list as one pattern, with the words escaped, spaces matched loosely and edges walled. */
    static Pattern phrasePattern(List<String> phrases) {
        if (phrases.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder("\\b(?:");
        for (int i = 0; i < phrases.size(); i++) {
            if (i > 0) {
                sb.append('|');
            }
            // Splitting on runs of whitespace lets a phrase match across any spacing, so "no
            // longer" in text still matches.
            String[] words = phrases.get(i).trim().split("\\s+");
            for (int j = 0; j < words.length; j++) {
                if (j > 0) {
                    sb.append("\\s+");
                }
                sb.append(Pattern.quote(words[j]));
            }
        }
        sb.append(")\\b");
        return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
    }

    // accessors

    public String name() {
        return name;
    }

    public String description() {
        return description;
    }

    public String subject() {
        return subject;
    }

    public String assistant() {
        return assistant;
    }

    public String userLabel() {
        return userLabel;
    }

    public String assistantLabel() {
        return assistantLabel;
    }

    public String preamble() {
        return preamble;
    }

    /**
     * Iterates in declaration order, as parsed by parseKinds.
     */
    public Map<String, String> kinds() {
        return kinds;
    }

    /** Is this one of the profile's kinds? */
    public boolean isKind(String kind) {
        return kind != null && kinds.containsKey(kind);
    }

    public String defaultKind() {
        return defaultKind;
    }

    public Set<String> pinnedKinds() {
        return pinnedKinds;
    }

    public Set<String> fixedKinds() {
        return fixedKinds;
    }

    public Set<String> protectedSources() {
        return protectedSources;
    }

    public Set<String> hiddenTags() {
        return hiddenTags;
    }

    public List<String> ownedTopicPrefixes() {
        return ownedTopicPrefixes;
    }

    public Set<String> dropKinds() {
        return dropKinds;
    }

    public Set<String> uncappedKinds() {
        return uncappedKinds;
    }

    public String source() {
        return source;
    }

    public List<String> changeWords() {
        return changeWords;
    }

    public List<String> negationWords() {
        return negationWords;
    }

    public Set<String> fillerWords() {
        return fillerWords;
    }

    public Set<String> stopWords() {
        return stopWords;
    }

    public Map<String, String> synonyms() {
        return synonyms;
    }

    public Map<String, List<String>> vocabulary() {
        return vocabulary;
    }

    /** The vocabulary topic a word is listed under, or null. */
    public String topicOf(String word) {
        return topicOf.get(word);
    }

    public List<Reclassify> reclassify() {
        return reclassify;
    }

    public List<Require> require() {
        return require;
    }

    public List<Temporal> temporal() {
        return temporal;
    }

    public List<Pattern> trivia() {
        return trivia;
    }

    /**
     * Null when the profile has no trivia_tail.
     */
    public Pattern triviaTail() {
        return triviaTail;
    }

    public List<Pattern> advice() {
        return advice;
    }

    /**
     * Null when the profile has no entity_pattern.
     */
    public Pattern entityPattern() {
        return entityPattern;
    }

    public int maxFacts() {
        return maxFacts;
    }

    public int minText() {
        return minText;
    }

    public int maxText() {
        return maxText;
    }

    public int maxHeld() {
        return maxHeld;
    }

    public List<String> promptAddendum() {
        return promptAddendum;
    }

    public List<String> consolidateAddendum() {
        return consolidateAddendum;
    }

    /**
     * Null when the change word list is empty; negationPattern below follows the same rule.
     */
    public Pattern changePattern() {
        return changePattern;
    }

    public Pattern negationPattern() {
        return negationPattern;
    }

    public LearnProfile learn() {
        return learn;
    }

    /**
     * Returns the source exactly as handed to parse, or the empty map that stood in for null.
     */
    public Map<String, Object> sourceMap() {
        return rawSource;
    }

    /**
     * Writes a summary for display. The sets are sorted, synonyms are ordered by key, and rule
     * lists appear only as counts, so the output does not carry the patterns themselves.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("name", name);
        builder.field("description", description);
        builder.field("subject", subject);
        builder.field("assistant", assistant);
        builder.startObject("kinds");
        for (Map.Entry<String, String> e : kinds.entrySet()) {
            builder.field(e.getKey(), e.getValue());
        }
        builder.endObject();
        builder.field("default_kind", defaultKind);
        // Sorting gives stable output, since the Set.copyOf sets have no defined iteration order.
        builder.field("pinned_kinds", sorted(pinnedKinds));
        builder.field("fixed_kinds", sorted(fixedKinds));
        builder.field("protected_sources", sorted(protectedSources));
        builder.field("hidden_tags", sorted(hiddenTags));
        builder.field("source", source);
        builder.field("change_words", changeWords);
        builder.startObject("synonyms");
        // A TreeMap orders the synonyms by word, because Map.copyOf left them in no defined order.
        for (Map.Entry<String, String> e : new TreeMap<>(synonyms).entrySet()) {
            builder.field(e.getKey(), e.getValue());
        }
        builder.endObject();
        builder.startObject("vocabulary");
        // Topics come out in declaration order, which parseVocabulary preserved.
        for (Map.Entry<String, List<String>> e : vocabulary.entrySet()) {
            builder.field(e.getKey(), e.getValue());
        }
        builder.endObject();
        builder.field("reclassify_rules", reclassify.size());
        builder.field("require_rules", require.size());
        builder.field("temporal_rules", temporal.size());
        builder.field("trivia_rules", trivia.size());
        builder.field("max_facts", maxFacts);
        builder.field("max_text", maxText);
        builder.field("max_held", maxHeld);
        builder.field("prompt_addendum", promptAddendum);
        builder.startObject("learn");
        builder.field("source", learn.source());
        builder.field("window", learn.window());
        // Only the observation names are written, copied into a list from the map's keys.
        builder.field("observations", new ArrayList<>(learn.observations().keySet()));
        builder.field("rollup_rules", learn.rules().size());
        builder.field("max_rollups", learn.maxRollups());
        builder.endObject();
        return builder.endObject();
    }

    /**
     * Copies before sorting by natural String order, so the unmodifiable input set is never
     * touched.
     */
    private static List<String> sorted(Set<String> s) {
        List<String> out = new ArrayList<>(s);
        out.sort(String::compareTo);
        return out;
    }
}
