/*
 * Turns one free-form model reply into fact and observation candidates. parse finds the first JSON
 * structure: a whole object with facts or observations keys, else arrays salvaged after those
 * keys, or, when an array comes first, a list of facts. OpParser does the JSON parsing itself.
 * Entries are then filtered by shape and capped, and the Reply records how many were ignored and
 * whether any structure was found. Observation candidates stay unvalidated here.
 */
package io.pelralix.memory.learn;

import io.pelralix.memory.curate.OpParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads one model reply containing extracted observations (and/or facts) into candidates.
 * Lenient at the entry level - a reply may wrap the array in prose or end mid-array -
 * but strict per entry: anything not shaped like an extraction is dropped and counted.
 * A single bad entry never loses the reply's good ones, and nothing is ever invented.
 */
public final class ReplyParser {

    private ReplyParser() {}

    /** A free-text fact candidate: its document number, text and taxonomy kind. */
    public record Fact(int doc, String text, String kind) {}

    /** A structured observation candidate, raw and unvalidated (validation is per-profile). */
    public record Raw(int doc, java.util.Map<?, ?> raw) {}

    /**
     * @param facts        the well-shaped free-text facts, at most {@link #MAX_ENTRIES}
     * @param observations the well-shaped raw observations, at most that many
     * @param malformed    no recognisable structure carried anything
     * @param ignored      malformed entries that were not taken
     */
    public record Reply(List<Fact> facts, List<Raw> observations, boolean malformed, int ignored) {}

    /**
     * The most entries read from ONE reply, per list; reading stops once it is reached.
     */
    public static final int MAX_ENTRIES = 200;

    /**
     * A blank reply, or one with neither a brace nor a bracket, is reported as malformed with
     * nothing read.
     */
    public static Reply parse(String reply) {
        if (reply == null || reply.isBlank()) {
            return new Reply(List.of(), List.of(), true, 0);
        }
        // Prefer an object carrying facts/observations; else a bare array of facts.
        int brace = reply.indexOf('{');
        int bracket = reply.indexOf('[');
        List<Object> facts;
        List<Object> obs = List.of();
        boolean found;
        // Whichever of { and [ comes first picks the mode, so "see [1]: {...}" is handled as an
        // array reply.
        if (brace >= 0 && (bracket < 0 || brace < bracket)) {
            Map<String, Object> whole = wholeObject(reply, brace);
            // A parsed object without top-level facts or observations keys still goes to salvage,
            // which searches the raw text for the quoted key names anywhere, nested objects
            // included.
            if (whole != null && (whole.containsKey("facts") || whole.containsKey("observations"))) {
                facts = whole.get("facts") instanceof List<?> l ? new ArrayList<>(l) : List.of();
                obs = whole.get("observations") instanceof List<?> l
                        ? new ArrayList<>(l) : List.of();
                found = true;
            } else {
                // the outer braced container is truncated/malformed - salvage each array
                // independently rather than discarding the reply
                facts = salvageAfterKey(reply, "\"facts\"");
                obs = salvageAfterKey(reply, "\"observations\"");
                // found is true once either key is followed by a [, even if no complete object was
                // salvaged, so an empty salvage is not reported as malformed.
                found = facts != null || obs != null;
                facts = facts == null ? List.of() : facts;
                obs = obs == null ? List.of() : obs;
            }
        } else if (bracket >= 0) {
            // The whole array is read as facts and obs stays empty. If firstArray returns null,
            // complete objects are salvaged from the first bracket.
            List<Object> arr = OpParser.firstArray(reply);
            facts = arr != null ? arr : salvage(reply, bracket);
            found = true;
        } else {
            return new Reply(List.of(), List.of(), true, 0);
        }
        int ignored = 0;
        List<Fact> outFacts = new ArrayList<>();
        for (Object o : facts) {
            // The cap counts accepted entries, and reading stops there, so later entries are
            // neither taken nor counted as ignored.
            if (outFacts.size() >= MAX_ENTRIES) {
                break; // cap reached
            }
            // A missing or unreadable doc reference becomes 0.
            if (o instanceof Map<?, ?> m && m.get("text") instanceof String text
                    && m.get("kind") instanceof String kind) {
                outFacts.add(new Fact(docNumber(m.get("doc")), text, kind));
            } else {
                ignored++;
            }
        }
        List<Raw> outObs = new ArrayList<>();
        for (Object o : obs) {
            if (outObs.size() >= MAX_ENTRIES) {
                break; // same cap for observations
            }
            // Only a string type is required; the raw map is passed on as it is.
            if (o instanceof Map<?, ?> m && m.get("type") instanceof String) {
                outObs.add(new Raw(docNumber(m.get("doc")), m));
            } else {
                ignored++;
            }
        }
        return new Reply(List.copyOf(outFacts), List.copyOf(outObs), !found, ignored);
    }

    /** A doc reference as a number: a JSON number, or a string carrying one ({@code #} ignored); 0 otherwise. */
    private static int docNumber(Object o) {
        // A JSON number is truncated, so 2.7 gives 2. "#3" gives 3, and other strings or types
        // give 0.
        if (o instanceof Number n) {
            return n.intValue();
        }
        if (o instanceof String s) {
            try {
                return Integer.parseInt(s.trim().replace("#", ""));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** The object from the first brace to the last one, when it parses as one object. */
    private static Map<String, Object> wholeObject(String reply, int from) {
        // Cuts at the last }, so prose before and after the object is dropped. A } before the
        // first { gives null, and so does a parse failure, which lets the caller fall back to
        // salvage.
        int end = reply.lastIndexOf('}');
        if (end <= from) {
            return null;
        }
        try {
            return OpParser.parseObject(reply.substring(from, end + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Salvages the array after a key (e.g. {@code "observations"}), wherever it appears. */
    private static List<Object> salvageAfterKey(String reply, String key) {
        // Takes the first occurrence of the quoted key, even inside a string value, and salvages
        // from the next [ after it.
        int k = reply.indexOf(key);
        if (k < 0) {
            return null;
        }
        int open = reply.indexOf('[', k);
        if (open < 0) {
            return null;
        }
        return salvage(reply, open);
    }

    /** Reads every complete object in {@code s} starting at the array's {@code [}. */
    static List<Object> salvage(String s, int open) {
        // Tracks string state and brace depth, so braces inside strings are ignored. Each object
        // that closes back at depth 0 is parsed on its own, and a ] at depth 0 ends the array.
        // Running off the end also stops the scan, so [{"a":1},{"b": yields one object. Non-object
        // elements are skipped.
        List<Object> out = new ArrayList<>();
        int depth = 0;
        int from = -1;
        boolean str = false;
        for (int i = open + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (str) {
                if (c == '\\') {
                    // Skips the character after a backslash, so an escaped quote does not end the
                    // string.
                    i++;
                } else if (c == '"') {
                    str = false;
                }
                continue;
            }
            if (c == '"') {
                str = true;
            } else if (c == '{') {
                if (depth++ == 0) {
                    from = i;
                }
            } else if (c == '}') {
                // depth > 0 ignores a stray } outside any object.
                if (depth > 0 && --depth == 0) {
                    try {
                        out.add(OpParser.parseObject(s.substring(from, i + 1)));
                    } catch (IllegalArgumentException e) {
                        // one bad object must not lose the reply's good ones
                    }
                }
            } else if (c == ']' && depth == 0) {
                break;
            }
        }
        return out;
    }
}
