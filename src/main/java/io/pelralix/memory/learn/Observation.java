/*
 * Holds one observation extracted from a document and validated against a LearnProfile observation
 * type. read builds it from a raw model-reply map: it checks each declared field with check,
 * screens text through a PrivacyFilter and records a reason in dropped for every rejection. key
 * builds the identity that Ledger.merge groups on, and fold normalises text so spelling variants
 * collapse. text, value and date read fields for display and date handling. toMap and fromMap
 * convert to and from a map with single-letter keys, and fromMap turns Integer values into Long,
 * the type check gives INTEGER fields.
 */
package io.pelralix.memory.learn;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * One validated, source-tagged observation. The named fields hold only what the profile
 * declared; an observation that cannot fill its {@code required} fields is rejected at
 * parse time and never reaches the ledger.
 *
 * @param type   the profile's observation-type name
 * @param fields the validated declared fields
 * @param seen   the date of the document the observation came from
 * @param doc    the source document's id
 */
public record Observation(String type, Map<String, Object> fields, String seen, String doc) {

    /**
     * Fields are copied into an unmodifiable, insertion-ordered map, so the caller's map cannot
     * change the record. A null fields, seen or doc becomes an empty value, so later code never
     * has to test them for null.
     */
    public Observation {
        fields = Collections.unmodifiableMap(new LinkedHashMap<>(
                fields == null ? Map.of() : fields));
        seen = seen == null ? "" : seen;
        doc = doc == null ? "" : doc;
    }

    /** A field as display text; numeric fields render without a spurious {@code .0}. */
    public String text(String field) {
        Object v = fields.get(field);
        // A whole-valued Double under 1e15 in magnitude prints as a long: 42.0 gives 42, but 42.5
        // stays 42.5. Larger values keep the Double form.
        return v == null ? null
                : v instanceof Double d && d == Math.rint(d) && Math.abs(d) < 1e15
                        ? Long.toString(d.longValue()) : String.valueOf(v);
    }

    /** A field as a number, or null when absent / not numeric. */
    public Double number(String field) {
        Object v = fields.get(field);
        return v instanceof Number n ? n.doubleValue() : null;
    }

    /** A field's value, resolving the {@code $month} / {@code $year} pseudo-fields from the date's own components. */
    public String value(LearnProfile.ObservationType type, String field) {
        // The pseudo-fields read the type's date field in yyyy-mm-dd form. A month part 03 gives
        // $month 3, because parseInt drops the leading zero, and $year is the first four
        // characters. No date field, or a value shorter than seven characters, gives null.
        if ("$month".equals(field) || "$year".equals(field)) {
            String d = type.date() == null ? null : text(type.date());
            if (d == null || d.length() < 7) {
                return null;
            }
            return "$month".equals(field)
                    ? Integer.toString(Integer.parseInt(d.substring(5, 7)))
                    : d.substring(0, 4);
        }
        return text(field);
    }

    /** The observation's date value, or null. */
    public String date(LearnProfile.ObservationType type) {
        return type.date() == null ? null : text(type.date());
    }

    /**
     * The identity this observation MERGES on: the {@code key} field values when the
     * type declares them, otherwise the whole field set.
     */
    public String key(LearnProfile.ObservationType type) {
        // The key starts with the type name, so equal values of different types never merge. With
        // no declared key, every field counts, in sorted name order, so insertion order does not
        // matter. With a declared key, only those fields count, in declared order, and $doc stands
        // for the source document id, unfolded. An absent key field adds an empty segment, so two
        // observations both missing it merge.
        StringBuilder sb = new StringBuilder(this.type);
        if (type.key().isEmpty()) {
            for (Map.Entry<String, Object> e : new TreeMap<>(fields).entrySet()) {
                sb.append('|').append(e.getKey()).append('=')
                        .append(fold(String.valueOf(e.getValue())));
            }
        } else {
            for (String k : type.key()) {
                sb.append('|').append("$doc".equals(k) ? doc
                        : fold(text(k) == null ? "" : text(k)));
            }
        }
        return sb.toString();
    }

    /** Lowercased, de-accented, dash-separated fragment for deduplication and anchoring. */
    public static String fold(String s) {
        if (s == null) {
            return "";
        }
        // NFD splits accented letters into a base letter plus combining marks, and the marks are
        // removed. Every run of other characters then becomes one dash, and dashes at either end
        // are trimmed: "Café  Nord!" becomes cafe-nord. Text with no Latin letters or digits folds
        // to the empty string.
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return n.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    /**
     * Reads one raw observation from a model reply: drops unknown types and fields,
     * validates each value, and rejects anything missing a {@code required} field.
     * Every rejection is counted by {@code dropped} for the statistics.
     */
    public static Observation read(LearnProfile profile, Map<?, ?> raw, String seen, String doc,
            PrivacyFilter privacy, List<String> dropped) {
        // A missing, non-string or undeclared type drops the whole observation. Raw keys that are
        // not declared fields are never read, so they vanish without a dropped entry.
        Object t = raw.get("type");
        LearnProfile.ObservationType type = t instanceof String s
                ? profile.observations().get(s) : null;
        if (type == null) {
            dropped.add("unknown_type");
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // A field that fails check or the privacy screen is dropped alone, and the rest is kept
        // unless that field is required. Only String results, from TEXT, ENUM and DATE, are
        // screened; numeric fields are not.
        for (LearnProfile.Field f : type.fields().values()) {
            Object v = raw.get(f.name());
            if (v == null) {
                continue;
            }
            Object checked = check(f, v);
            if (checked == null) {
                dropped.add("malformed_field");
                continue;
            }
            if (checked instanceof String s) {
                PrivacyFilter.Verdict verdict = privacy.check(s);
                if (!verdict.ok()) {
                    dropped.add("privacy:" + String.join("+", verdict.reasons()));
                    continue;
                }
            }
            out.put(f.name(), checked);
        }
        // Required fields are checked after validation, so a required field that was present but
        // malformed records two reasons: malformed_field, then missing_required.
        for (String r : type.required()) {
            if (!out.containsKey(r)) {
                dropped.add("missing_required");
                return null;
            }
        }
        // Rejects an observation left with no valid fields when its type requires none.
        if (out.isEmpty()) {
            dropped.add("empty");
            return null;
        }
        return new Observation(type.name(), out, seen, doc);
    }

    /** Validates one field value against its declared type; null when it does not fit. */
    static Object check(LearnProfile.Field f, Object v) {
        switch (f.type()) {
            // TEXT accepts strings and numbers, collapses whitespace runs to one space and allows
            // 1 to 80 characters after trimming.
            case TEXT -> {
                if (!(v instanceof String || v instanceof Number)) {
                    return null;
                }
                String s = String.valueOf(v).replaceAll("\\s+", " ").trim();
                return s.isEmpty() || s.length() > 80 ? null : s;
            }
            // Matching ignores case and surrounding spaces, but the declared spelling is returned.
            case ENUM -> {
                if (v instanceof String s) {
                    for (String allowed : f.values()) {
                        if (allowed.equalsIgnoreCase(s.trim())) {
                            return allowed; // canonical spelling
                        }
                    }
                }
                return null;
            }
            // Only the first ten characters are parsed as an ISO date, so a timestamp keeps just
            // its date part.
            case DATE -> {
                if (v instanceof String s && s.length() >= 10) {
                    try {
                        return LocalDate.parse(s.substring(0, 10)).toString();
                    } catch (DateTimeParseException e) {
                        return null;
                    }
                }
                return null;
            }
            // Accepts whole numbers from 0 to 1,000,000, given as numbers or numeric strings, and
            // returns a Long: 3.0 and "3" give 3, while 3.5 and -1 give null.
            case INTEGER -> {
                Double d = toDouble(v);
                return d == null || d < 0 || d > 1_000_000 || d != Math.rint(d)
                        ? null : d.longValue();
            }
            // Rejects NaN and infinities, which Double.parseDouble can produce from strings.
            case NUMBER -> {
                Double d = toDouble(v);
                return d == null || !Double.isFinite(d) ? null : d;
            }
            // Coordinates are range-checked, then rounded to two decimals: 48.8566 gives
            // Math.round(4885.66) / 100.0 = 48.86.
            case LATITUDE -> {
                Double d = toDouble(v);
                return d == null || !Double.isFinite(d) || Math.abs(d) > 90
                        ? null : Math.round(d * 100.0) / 100.0;
            }
            case LONGITUDE -> {
                Double d = toDouble(v);
                return d == null || !Double.isFinite(d) || Math.abs(d) > 180
                        ? null : Math.round(d * 100.0) / 100.0;
            }
        }
        return null;
    }

    /**
     * Strings are trimmed before parsing, so " 12 " reads as 12.0. Any other type, booleans
     * included, gives null.
     */
    private static Double toDouble(Object v) {
        if (v instanceof Number n) {
            return n.doubleValue();
        }
        if (v instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** The observation as a compact map. */
    public Map<String, Object> toMap() {
        // The f entry is the record's own unmodifiable fields map, not a copy.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("t", type);
        m.put("s", seen);
        m.put("d", doc);
        m.put("f", fields);
        return m;
    }

    @SuppressWarnings("unchecked")
    public static Observation fromMap(Map<?, ?> m) {
        // Returns null when t is not a string or f is not a map. A missing or non-string s or d
        // becomes empty.
        if (!(m.get("t") instanceof String t) || !(m.get("f") instanceof Map<?, ?> f)) {
            return null;
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        f.forEach((k, v) -> fields.put(String.valueOf(k),
                v instanceof Integer i ? i.longValue() : v));
        return new Observation(t, fields,
                m.get("s") instanceof String s ? s : "", m.get("d") instanceof String d ? d : "");
    }

    public static List<Map<String, Object>> toMaps(List<Observation> obs) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Observation o : obs) {
            out.add(o.toMap());
        }
        return out;
    }
}
