/*
 * Screens extracted text for sensitive data and masks it for display. check merges reasons from
 * three sources (the injected engine, the built-in rules and the profile's patterns) and passes
 * text only when none of them reports anything. redact applies the engine's masking first, then
 * fixed placeholders for email and IBAN matches. Observation.read calls check on every text field
 * value.
 */
package io.pelralix.memory.learn;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The best-effort privacy guard for the learn pipeline: it rejects obvious sensitive
 * data (email addresses, payment-card and account numbers, IBANs, street addresses,
 * P.O. boxes, credentials), whatever the injected {@link Sensitive} engine reports, and
 * the profile's own extra patterns. It is a PATTERN screen: it finds the common shapes,
 * not every possible identifier. {@link #redact} masks email addresses and IBANs as
 * {@code <EMAIL_ADDRESS>} / {@code <IBAN_CODE>} after the engine's own redaction.
 */
public final class PrivacyFilter {

    /** The verdict of a check: pass, or fail with the reason names. */
    public record Verdict(boolean ok, List<String> reasons) {}

    /**
     * A detection + redaction engine the node injects. {@link #NONE} never rejects,
     * and its redaction leaves the text unchanged.
     */
    public interface Sensitive {
        /** Reason labels when the text contains sensitive data; empty means pass. */
        List<String> detect(String text);

        /** The text with sensitive entities masked; identity when none. */
        String redact(String text);

        /**
         * A no-op engine. With it, only the built-in and profile patterns decide.
         */
        Sensitive NONE =
                new Sensitive() {
                    public List<String> detect(String text) {
                        return List.of();
                    }

                    public String redact(String text) {
                        return text;
                    }
                };
    }

    /** A reason name paired with the pattern that detects its value. */
    record Named(String name, Pattern pattern) {}

    /**
     * The domain must contain at least one dot and end in two or more letters, so user@host does
     * not match.
     */
    static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    // IBAN: country code, check digits, then groups of alphanumerics, with or without spaces.
    static final Pattern IBAN =
            Pattern.compile("\\b[A-Z]{2}\\d{2}(?: ?[A-Z0-9]{4}){3,7}(?: ?[A-Z0-9]{1,4})?\\b");

    /** The rules applied on every check, whatever the injected engine detects. */
    static final List<Named> ALWAYS_PATTERNS =
            List.of(
                    new Named("card_number", Pattern.compile(
                            "\\b(card|visa|mastercard|master card|amex|american express|discover|debit|credit)\\b[^.\\n]{0,40}(\\b(ending|ends|last (4|four)|xx+)|\\*{2,})",
                            Pattern.CASE_INSENSITIVE)),
                    new Named("account_number", Pattern.compile(
                            "\\b(account|acct|iban|routing|sort code|bsb|swift|bic|member(ship)?|policy|customer|loyalty|card)\\s*(number|no\\.?|num|#|id)\\s*[:#]?\\s*(ending( in)?\\s*)?[A-Z0-9][A-Z0-9 -]{3,}",
                            Pattern.CASE_INSENSITIVE)),
                    new Named("street_address", Pattern.compile(
                            "\\b\\d{1,6}\\s+(?:[A-Za-z0-9'.-]+\\s+){0,4}(street|st|road|rd|avenue|ave|drive|dr|lane|ln|boulevard|blvd|way|court|ct|place|pl|terrace|parkway|pkwy|ridge|circle|cir|highway|hwy|trail|trl|square|sq)\\b\\.?",
                            Pattern.CASE_INSENSITIVE)),
                    new Named("iban", IBAN),
                    new Named("po_box", Pattern.compile(
                            "\\bp\\.?\\s?o\\.?\\s+box\\s+\\d+", Pattern.CASE_INSENSITIVE)),
                    new Named("email_address", EMAIL),
                    new Named("credential", Pattern.compile("\\b(password|passcode|passphrase|pin|cvv|cvc|security code)\\b\\s*(is\\s*)?[:=]",
                            Pattern.CASE_INSENSITIVE)));

    /**
     * Each pattern's position becomes its reason name (profile_0, profile_1 and so on), so
     * reordering the profile's patterns changes the reported names.
     */
    private final List<Pattern> extra; // the profile's own patterns
    private final Sensitive sensitive; // the injected detection + redaction engine

    /** The filter with a {@link Sensitive} detection + redaction engine. */
    public PrivacyFilter(List<Pattern> extra, Sensitive sensitive) {
        // The extra list is copied, so later changes to the caller's list have no effect. check
        // and redact call sensitive on every non-empty text, so it must be non-null;
        // Sensitive.NONE stands for no engine.
        this.extra = List.copyOf(extra);
        this.sensitive = sensitive;
    }

    /** Whether the text carries any rejectable structured value. */
    public Verdict check(String text) {
        // Null or empty text passes without calling the engine.
        if (text == null || text.isEmpty()) {
            return new Verdict(true, List.of());
        }
        // The injected engine's reasons first, then the built-in and profile rules.
        java.util.Set<String> reasons = new java.util.LinkedHashSet<>(sensitive.detect(text));
        // Every rule is tried, not just up to the first hit, so a verdict lists all matching
        // reasons, and the set removes duplicate names. The credential rule needs a keyword
        // followed by ":" or "=": "password: x" fails, but "my password" passes. The card rule
        // needs a card word and, within 40 characters on the same sentence and line, an ending
        // marker.
        for (Named n : ALWAYS_PATTERNS) {
            if (n.pattern().matcher(text).find()) {
                reasons.add(n.name());
            }
        }
        for (int i = 0; i < extra.size(); i++) {
            if (extra.get(i).matcher(text).find()) {
                reasons.add("profile_" + i);
            }
        }
        // Reasons come in engine order, then built-in order, then profile order.
        return new Verdict(reasons.isEmpty(), List.copyOf(reasons));
    }

    /**
     * Masks the text: the injected engine's redaction first, then email addresses and
     * IBANs via {@link #EMAIL}/{@link #IBAN}.
     */
    public String redact(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Emails are masked before IBANs, so an IBAN-shaped run inside an address is already
        // replaced. The IBAN pattern is case-sensitive and wants two capitals, two digits, then
        // three to seven four-character groups with optional spaces.
        return IBAN.matcher(EMAIL.matcher(sensitive.redact(text)).replaceAll("<EMAIL_ADDRESS>"))
                .replaceAll("<IBAN_CODE>");
    }

    /** The names of the always-on rules. */
    public static List<String> alwaysOn() {
        // Returns a new mutable list, in the order the rules are applied, using the names that
        // appear in Verdict.reasons.
        List<String> out = new java.util.ArrayList<>();
        for (Named n : ALWAYS_PATTERNS) {
            out.add(n.name());
        }
        return out;
    }
}
