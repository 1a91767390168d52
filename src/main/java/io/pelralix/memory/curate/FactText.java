/*
 * Static text helpers that turn free-form memory text into comparable token sets and judge pairs
 * of texts against each other. Two normalizations coexist: norm keeps words separated by single
 * spaces for subject lookups, while factTokens also folds accents, splits on any non-alphanumeric
 * run, drops stop words and stems, so sameFact, richer, grounded and covers all count over the
 * same token sets. The trivia and advice strippers split text into clauses and rebuild it from the
 * clauses the profile's patterns do not flag, and monthsIn reduces month references to yyyy-MM
 * strings. Profile rules are read from the CurateProfile argument on each call, and the class
 * holds no mutable state.
 */
package io.pelralix.memory.curate;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Domain-neutral text analysis: normalization, term matching, topic subject
 * extraction, negation/change detection, overlap scoring, and the deterministic
 * trivia and advice strippers. Everything domain-specific (stop words, filler
 * words, trivia rules, entity/change/negation patterns) comes from the
 * {@link CurateProfile} argument, so the same code serves any profile.
 */
public final class FactText {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private FactText() {}

    /**
     * Applied after lowercasing, so each run of characters outside a-z, 0-9 and space becomes one
     * space; accented letters are split out here rather than folded.
     */
    private static final Pattern NON_ALNUM_SPACE = Pattern.compile("[^a-z0-9 ]+");
    private static final Pattern SPACES = Pattern.compile("\\s+");
    /**
     * Unlike NON_ALNUM_SPACE, this also treats spaces as separators, so it can split text straight
     * into tokens.
     */
    private static final Pattern NON_ALNUM = Pattern.compile("[^a-z0-9]+");
    /**
     * Combining marks left by NFD decomposition; removing them turns an accented letter into its
     * base letter.
     */
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    // --- normalization ------------------------------------------------------

    public static String norm(String s) {
        // Null yields the empty string so callers can split without a check; e.g. "Don't-Stop!"
        // becomes "don t stop".
        if (s == null) return "";
        String t = NON_ALNUM_SPACE.matcher(s.toLowerCase(Locale.ROOT)).replaceAll(" ");
        return SPACES.matcher(t).replaceAll(" ").trim();
    }

    /** Domain words matching a topic (and their canonical form) are that topic. */
    public static Set<String> subject(CurateProfile profile, String s) {
        // LinkedHashSet keeps first-seen order and drops repeated subjects.
        Set<String> out = new LinkedHashSet<>();
        for (String w : norm(s).split(" ")) {
            // Words under three letters and filler words never become subjects; empty input splits
            // to a single "", which the length check also skips.
            if (w.length() < 3 || profile.fillerWords().contains(w)) continue;
            out.add(subjectWord(profile, w));
        }
        return out;
    }

    /**
     * Lookup order is topic of the word, topic of its stem, synonym of the word, synonym of the
     * stem, else the word itself, so a topic always wins over a synonym.
     */
    private static String subjectWord(CurateProfile profile, String w) {
        String stem = rawStem(w);
        String topic = profile.topicOf(w);
        if (topic == null) topic = profile.topicOf(stem);
        if (topic != null) return topic;
        String canonical = profile.synonyms().get(w);
        if (canonical == null) canonical = profile.synonyms().get(stem);
        return canonical != null ? canonical : w;
    }

    // --- simple matching ----------------------------------------------------

    public static Set<String> entities(CurateProfile profile, String s) {
        Set<String> out = new LinkedHashSet<>();
        // Without an entity pattern the result is empty; matches are lowercased so case variants
        // collapse into one entry.
        if (s == null || profile.entityPattern() == null) return out;
        Matcher m = profile.entityPattern().matcher(s);
        while (m.find()) out.add(m.group().toLowerCase(Locale.ROOT));
        return out;
    }

    /**
     * Iterates a and probes b, so the cost follows the size of a; callers pass the smaller or the
     * wording's set first.
     */
    public static int overlap(Set<String> a, Set<String> b) {
        int n = 0;
        for (String w : a) if (b.contains(w)) n++;
        return n;
    }

    public static boolean hasChange(CurateProfile profile, String s) {
        // False for null text or a profile without a change pattern; a match anywhere in the text
        // counts.
        return s != null && profile.changePattern() != null && profile.changePattern().matcher(s).find();
    }

    public static boolean hasNegation(CurateProfile profile, String s) {
        // Same rule as hasChange, against the negation pattern.
        return s != null && profile.negationPattern() != null && profile.negationPattern().matcher(s).find();
    }

    // --- fact comparison ----------------------------------------------------

    /**
     * Factual tokens: accents removed, lowercased, "&amp;" read as "and",
     * punctuation as separators, stop words removed, tokens stemmed,
     * synonyms canonicalized.
     */
    public static Set<String> factTokens(CurateProfile profile, String text) {
        Set<String> out = new LinkedHashSet<>();
        if (text == null) return out;
        // NFD splits accented letters into base letter plus marks, and the marks are removed, so
        // "café" and "cafe" give the same token.
        String t = MARKS.matcher(Normalizer.normalize(text, Normalizer.Form.NFD)).replaceAll("");
        // & is expanded before splitting, so "R&D" yields r, and, d, and "and" then faces the
        // stop-word filter like any other word.
        t = t.toLowerCase(Locale.ROOT).replace("&", " and ");
        // Leading separators make split return an empty first token, which the next line skips.
        for (String w : NON_ALNUM.split(t)) {
            if (w.isEmpty() || profile.stopWords().contains(w)) continue;
            String s = stem(profile, w);
            // Stop words are checked again after stemming and synonym mapping, so a word whose
            // canonical form is a stop word is dropped too.
            if (!profile.stopWords().contains(s)) out.add(s);
        }
        return out;
    }

    private static String stem(CurateProfile profile, String w) {
        // Unlike subjectWord, only the stem is looked up in the synonyms, never the raw word.
        String s = rawStem(w);
        return profile.synonyms().getOrDefault(s, s);
    }

    /** Conservative stemming of plural, -ing and -ed endings; identity for other words. */
    private static String rawStem(String w) {
        String s = w;
        // At most one of the four endings is removed, then a final plural s may also go: "parties"
        // gives "party", "booking" gives "book", "trips" gives "trip".
        if (s.length() > 5 && s.endsWith("ies")) s = s.substring(0, s.length() - 3) + "y";
        else if (s.length() > 4 && s.endsWith("ing")) s = s.substring(0, s.length() - 3);
        else if (s.length() > 4 && s.endsWith("ed")) s = s.substring(0, s.length() - 2);
        else if (s.length() > 3 && s.endsWith("es") && !s.endsWith("ses")) s = s.substring(0, s.length() - 1);
        // Length guards keep short words such as "red", "sing" and "bus" intact, and a double s as
        // in "glass" is never cut.
        if (s.length() > 3 && s.endsWith("s") && !s.endsWith("ss")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Same fact: same kind, equal negation, and at least 80% of the smaller
     * token set found in the larger one.
     */
    public static boolean sameFact(CurateProfile profile, String aText, String aKind, String bText, String bKind) {
        // A null kind on the first text never matches, not even another null kind.
        if (aKind == null || !aKind.equals(bKind)) return false;
        // A negated and an unnegated statement are never the same fact, however many tokens they
        // share.
        if (hasNegation(profile, aText) != hasNegation(profile, bText)) return false;
        Set<String> x = factTokens(profile, aText);
        Set<String> y = factTokens(profile, bText);
        // On a size tie x is taken as small; the ratio is always over the smaller set, so a short
        // text contained in a longer one counts as the same fact.
        Set<String> small = x.size() <= y.size() ? x : y;
        Set<String> big = small == x ? y : x;
        // Two texts with no factual tokens count as the same; one empty and one not do not.
        if (small.isEmpty()) return big.isEmpty();
        int common = overlap(small, big);
        // A single token is too weak for the ratio alone: it must appear in big, and big may hold
        // at most one other token.
        if (small.size() == 1) return common == 1 && big.size() <= 2;
        // E.g. 4 of 5 shared tokens gives 0.8 and matches; 3 of 4 gives 0.75 and does not.
        return (double) common / small.size() >= 0.8;
    }

    /** Richer = more factual tokens, ties going to the longer text. */
    public static boolean richer(CurateProfile profile, String a, String b) {
        // E.g. 4 tokens against 3 is richer whatever the lengths; equal counts fall to character
        // length, and fully equal texts give false both ways.
        int d = factTokens(profile, a).size() - factTokens(profile, b).size();
        return d > 0 || (d == 0 && a.length() > b.length());
    }

    /** Grounded = at least 60% of the wording's factual tokens appear in the sources. */
    public static boolean grounded(CurateProfile profile, String text, Collection<String> sources) {
        Set<String> src = new LinkedHashSet<>();
        // All sources are pooled into one token set, so the wording may draw its tokens from
        // several sources together.
        for (String s : sources) src.addAll(factTokens(profile, s));
        Set<String> t = factTokens(profile, text);
        // Wording with no factual tokens is never grounded.
        if (t.isEmpty()) return false;
        // E.g. 3 of 5 tokens found gives 0.6 and passes; 2 of 4 gives 0.5 and fails.
        return (double) overlap(t, src) / t.size() >= 0.6;
    }

    /** Covers = {@code next} keeps at least all but one of {@code prev}'s content tokens. */
    public static boolean covers(CurateProfile profile, String next, String prev) {
        Set<String> n = factTokens(profile, next);
        int lost = 0;
        // Only tokens of prev missing from next count; tokens that next adds cost nothing, so an
        // empty prev is always covered.
        for (String w : factTokens(profile, prev)) if (!n.contains(w)) lost++;
        return lost <= 1;
    }

    // --- trivia -------------------------------------------------------------

    public static boolean isTrivia(CurateProfile profile, String text) {
        // One matching trivia pattern anywhere in the text is enough; an empty trivia list makes
        // nothing trivia.
        for (Pattern p : profile.trivia()) if (p.matcher(text).find()) return true;
        return false;
    }

    /** The relevant part of a trivia memory; null when nothing relevant remains. */
    public static String stripTrivia(CurateProfile profile, String text) {
        // Whitespace is collapsed first, so even non-trivia text is returned normalized.
        String t = SPACES.matcher(text.trim()).replaceAll(" ");
        if (!isTrivia(profile, t)) return t;
        // Trailing periods and exclamation marks go so they do not cling to the last clause.
        String body = t.replaceAll("[.!]+$", "");
        List<String> kept = new ArrayList<>();
        for (String clause : TRIVIA_CLAUSES.split(body)) {
            String c = clause;
            if (profile.triviaTail() != null) {
                // The tail pattern is removed once per clause, before the clause is judged.
                c = profile.triviaTail().matcher(c).replaceFirst("");
            }
            c = c.trim();
            // A clause needs at least two words and must not itself be trivia to survive.
            if (c.split(" ").length < 2 || isTrivia(profile, c)) continue;
            kept.add(c);
        }
        if (kept.isEmpty()) return null;
        // Survivors are rejoined with "and" whatever separated them, and the first letter is
        // capitalized.
        return capitalize(String.join(" and ", kept));
    }

    /**
     * Splits at semicolons, commas with an optional following "and", a bare "and", and "who";
     * case-insensitive, so "And" and "WHO" split too.
     */
    private static final Pattern TRIVIA_CLAUSES = Pattern.compile(
            "\\s*;\\s*|,\\s*(?:and\\s+)?|\\s+and\\s+|\\s+who\\s+", Pattern.CASE_INSENSITIVE);

    // --- advice -------------------------------------------------------------

    private static final Pattern ADVICE_CLAUSES = Pattern.compile("\\s*;\\s*|(?<=[.!?])\\s+");

    /** Advice clauses removed; the text as is when none is advice; null when only advice remains. */
    public static String stripAdvice(CurateProfile profile, String text) {
        String t = text.trim();
        // The lookbehind keeps sentence-ending punctuation on the preceding clause instead of
        // consuming it.
        String[] clauses = ADVICE_CLAUSES.split(t);
        List<String> kept = new ArrayList<>();
        boolean cut = false;
        for (String clause : clauses) {
            String c = clause.trim();
            if (c.isEmpty()) continue;
            // cut records whether any clause was advice, so text without advice comes back as
            // trimmed rather than rejoined.
            if (isAdvice(profile, c)) cut = true;
            else kept.add(c);
        }
        if (!cut) return t;
        // Text made only of advice yields null.
        if (kept.isEmpty()) return null;
        String joined = String.join("; ", kept);
        // Kept clauses are joined with semicolons and trailing separators trimmed; e.g. "Likes
        // tea. Remember to buy milk" becomes "Likes tea.".
        return joined.replaceAll("[;,]+$", "").trim();
    }

    /**
     * Checked before the profile's own rules: imperative openers at clause start (optionally after
     * and, so or please), you or the assistant with should, must or need to, and should followed
     * by a planning verb.
     */
    static final List<Pattern> BASE_ADVICE = List.of(
            Pattern.compile("^(?:and\\s+|so\\s+|please\\s+)?(?:plan|keep\\s+in\\s+mind|remember\\s+to|make\\s+sure|be\\s+sure|ensure|suggest|recommend|consider|offer|try\\s+to|don't\\s+forget|do\\s+not\\s+forget|remind|avoid\\s+suggesting)\\b",
                    Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\b(?:you|the\\s+assistant|assistant)\\s+(?:should|must|need\\s+to)\\b",
                    Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\bshould\\s+(?:plan|offer|suggest|recommend|book|consider|avoid)\\b",
                    Pattern.CASE_INSENSITIVE));

    private static boolean isAdvice(CurateProfile profile, String clause) {
        // Any base or profile pattern that finds a match marks the clause as advice.
        for (Pattern p : BASE_ADVICE) if (p.matcher(clause).find()) return true;
        for (Pattern p : profile.advice()) if (p.matcher(clause).find()) return true;
        return false;
    }

    // --- time references ----------------------------------------------------

    private static final String[] MONTHS = {"january", "february", "march", "april", "may", "june",
            "july", "august", "september", "october", "november", "december"};

    /**
     * Full or three-letter month names (and sept), optional period, optional day with ordinal and
     * comma, then a 19xx or 20xx year; group 1 is the name and group 3 the year, so a month with
     * no year is not matched.
     */
    private static final Pattern MONTH_RE = Pattern.compile(
            "\\b(jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|jun(?:e)?|jul(?:y)?|aug(?:ust)?|"
                    + "sep(?:tember|t)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\.?\\s+(?:(\\d{1,2})(?:st|nd|rd|th)?,?\\s+)?"
                    + "((?:19|20)\\d{2})\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * yyyy-MM or yyyy-MM-dd with a 19xx or 20xx year; the day group is captured but not read.
     */
    private static final Pattern ISO_RE = Pattern.compile("\\b((?:19|20)\\d{2})-(\\d{2})(?:-(\\d{2}))?\\b");

    /** Month dates referenced by the text, as yyyy-MM markers. */
    public static List<String> monthsIn(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = MONTH_RE.matcher(text);
        while (m.find()) {
            // Three letters identify a month uniquely, so "March 3rd, 2024" yields "2024-03" and
            // "Sept 2023" yields "2023-09".
            String prefix = m.group(1).toLowerCase(Locale.ROOT).substring(0, 3);
            for (int i = 0; i < MONTHS.length; i++) {
                if (MONTHS[i].startsWith(prefix)) {
                    // Month numbers under 10 get a leading zero so the markers compare correctly
                    // as strings.
                    out.add(m.group(3) + "-" + (i + 1 < 10 ? "0" : "") + (i + 1));
                    break;
                }
            }
        }
        // ISO dates are collected after all named months, so the order follows the form, not the
        // position in the text, and a month may appear more than once.
        Matcher iso = ISO_RE.matcher(text);
        while (iso.find()) {
            int month = Integer.parseInt(iso.group(2));
            // A month outside 1 to 12, such as in 2024-13, is skipped; the two-digit group is used
            // as written.
            if (month >= 1 && month <= 12) out.add(iso.group(1) + "-" + iso.group(2));
        }
        return out;
    }

    // --- presentation -------------------------------------------------------

    /** Collapse whitespace, strip trailing periods, capitalize the first letter. */
    public static String tidyText(String s) {
        // Only trailing periods are removed: "  likes   tea.. " becomes "Likes tea", and
        // whitespace-only input returns empty.
        String t = SPACES.matcher(s).replaceAll(" ").trim().replaceAll("\\.+$", "");
        return t.isEmpty() ? t : capitalize(t);
    }

    private static String capitalize(String s) {
        // Only the first character is uppercased; the rest keeps its case.
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }
}
