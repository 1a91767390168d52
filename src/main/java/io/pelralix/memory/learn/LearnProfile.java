/*
 * Turns a nested map read from a profile document into an immutable set of extraction settings,
 * checking every key, word and range as it goes and throwing IllegalArgumentException with a
 * dotted path such as rollups.trips.kind on the first problem. parse hands a non-empty map to the
 * constructor. The constructor reads the scalar settings with their defaults, then compiles the
 * select and privacy patterns, then declares the observation types, then parses the roll-up rules,
 * then the covered entries. That order is required: rules resolve observation type names through
 * the observations field, base rule topics must be seen before rules that name them, and covered
 * entries look up topics in the rules field. After construction, readers use the accessors and
 * selects, which decides whether a slice is read.
 */
package io.pelralix.memory.learn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The {@code learn} block of a profile: the extractor's instructions, the
 * sizing of extraction calls, the gates a slice passes before it is read,
 * the typed observation types the {@code observe} stage may record, and the
 * roll-up rules that combine observations into durable facts.
 *
 * <ul>
 *   <li>{@code instructions} are the lines telling the model what to extract
 *       (each at most 1000 characters); {@code {subject}} stands for the
 *       subject word.</li>
 *   <li>{@code older_note} is one optional line of at most 600 characters.
 *       {@code select} gates which slices are read (see {@link #selects}),
 *       {@code batch_documents}, {@code batch_chars} and
 *       {@code document_chars} size the extraction calls, {@code window} is
 *       year, month or all, and {@code max_documents} limits how many slices
 *       one pass examines.</li>
 *   <li>{@code privacy} holds the {@code drop} patterns and the
 *       {@code redact_input} switch (on unless set otherwise).</li>
 *   <li>{@code observations} declares each typed observation type: its flat
 *       fields, the fields forming its identity, an optional date field, the
 *       required fields, and an optional void field with its values.</li>
 *   <li>{@code rollups} declares each durable fact as a {@code base},
 *       {@code entity}, {@code attribute} or {@code list} rule over the
 *       observations. {@code fold_kinds} and {@code covered} name finding
 *       kinds and patterns tied to the roll-up topics.</li>
 * </ul>
 */
public final class LearnProfile {

    /**
     * These caps are checked during parsing: MAX_TYPES against the number of observation types,
     * MAX_FIELDS against each type's fields, and MAX_RULES against the rollups list. Going over
     * any of them throws; nothing is cut down to fit.
     */
    public static final int MAX_TYPES = 16;
    public static final int MAX_FIELDS = 32;
    public static final int MAX_RULES = 40;
    /**
     * Applies to every list read through strings or objects and every map read through stringMap.
     * A keep list of 201 patterns or a signals list of 201 entries is rejected.
     */
    public static final int MAX_LIST = 200;
    /**
     * Checked in compile on the raw regex text, before any compiling is tried.
     */
    public static final int MAX_PATTERN_LENGTH = 2000;
    /**
     * Used with matches(), so the whole name must fit: a lower-case letter, then up to 31 more
     * lower-case letters, digits or underscores, 1 to 32 characters in all. "trip_2" passes;
     * "Trip" and "2trip" fail.
     */
    private static final Pattern NAME = Pattern.compile("[a-z][a-z0-9_]{0,31}");
    /**
     * TOPIC and LABEL differ from NAME only in allowing a hyphen after the first character. So
     * "home-base" is a valid topic or source but not a valid observation or field name.
     */
    private static final Pattern TOPIC = Pattern.compile("[a-z][a-z0-9_-]{0,31}");
    private static final Pattern LABEL = Pattern.compile("[a-z][a-z0-9_-]{0,31}");

    /**
     * Used only when the block has no instructions key at all; the {subject} placeholder is kept
     * as written here.
     */
    public static final List<String> DEFAULT_INSTRUCTIONS = List.of(
        "- Only durable facts that would change how the {subject} is helped later; not one-off details.",
        "- A habit needs evidence in more than one document, or an explicit request or statement."
    );

    private final List<String> instructions;
    private final String olderNote;
    private final int batchDocuments;
    private final int batchChars;
    private final int documentChars;
    private final String window;
    private final int maxDocuments;
    private final int maxFactsPerBatch;
    private final int maxCallsPerJob;
    private final String source;
    /**
     * Built by compile, so keep and skip match without regard to case; only selects reads them,
     * while privacyDrop is only exposed through its accessor.
     */
    private final List<Pattern> keep;
    private final List<Pattern> skip;
    private final List<Pattern> privacyDrop;
    private final boolean redactInput;
    /**
     * A LinkedHashMap, so declaration order is kept. Rule parsing looks names up here, so this
     * must be filled before parseRules runs.
     */
    private final LinkedHashMap<String, ObservationType> observations;
    /**
     * Kept in the order listed under rollups. A base rule must appear above any rule whose
     * exclude_near_base names it.
     */
    private final List<Rule> rules;
    private final int maxRollups;
    private final Set<String> foldKinds;
    private final List<Covered> covered;

    /**
     * The constructor checks every top-level key against this set before reading anything. A
     * misspelt key such as "batch_document" therefore throws at once instead of quietly leaving
     * the default in place.
     */
    private static final Set<String> KNOWN_KEYS = Set.of("instructions", "older_note", "batch_documents",
        "batch_chars", "document_chars", "window", "max_documents", "max_facts_per_batch", "max_calls_per_job",
        "source", "select", "privacy", "observations", "rollups", "max_rollups", "fold_kinds", "covered");

    /** The type of one observation field. */
    public enum FieldType { TEXT, NUMBER, INTEGER, DATE, LATITUDE, LONGITUDE, ENUM }

    /** One field of an observation type; {@code values} lists an enum's values. */
    public record Field(String name, FieldType type, List<String> values) {}

    /**
     * One observation type. {@code key} names the fields forming its identity
     * ({@code $doc} stands for the slice itself), {@code date} names a date
     * field, {@code required} the fields that must be present, and
     * {@code voidField} a field whose {@code voidValues} mark the observation
     * as void.
     */
    public record ObservationType(String name, String description, Map<String, Field> fields, List<String> key,
                                  String date, List<String> required, String voidField, Set<String> voidValues) {}

    /** One durable-fact rule over the observations, identified by its topic. */
    public sealed interface Rule permits BaseRule, EntityRule, AttributeRule, ListRule {
        /**
         * Unique across the whole rollups list and also distinct from every sub-topic claimed by
         * groups, outlier and others, because all of them go through one shared set in parseRules.
         */
        String topic();
    }

    /**
     * name, lat and lon hold field names of the signal's observation type, not values. name is
     * always a declared field; lat and lon may be null.
     */
    public record Point(String name, String lat, String lon) {}

    /**
     * One signal of a base rule. {@code role} says what its named place is:
     * "area" (the default) or "town".
     */
    public record Signal(String observation, List<Point> points, String country, int weight, String role,
                         int minCount, double minShare) {}

    /** A base rule: places weighed from signals within {@code radiusKm}. */
    public record BaseRule(String topic, String kind, List<Signal> signals, double radiusKm,
                           String text) implements Rule {}

    /** One group under an entity rule, with its own topic and texts. */
    public record Group(String purpose, String topic, String text, String item,
                        String itemFirst, int max) {}

    /** A reading by {@code field} flagged beside an entity rule's main lines. */
    public record Outlier(String field, String topic, String text, String item, int max) {}

    /** What did not fit the main lines, under its own topic; {@code other} defaults to "other". */
    public record Others(String topic, String text, int max, String other) {}

    /**
     * An entity rule: distinct entities named by {@code name}, counted per
     * {@code period} (month, year or day) of the observation's date.
     */
    public record EntityRule(String topic, String kind,
                             Selection select, String name, String period,
                             int minCount, int max, String purpose,
                             Map<String, String> purposeWords, String details, int detailsMax,
                             boolean usualMonth, String text, List<Group> groups, Outlier outlier,
                             Others others, Map<String, Map<String, String>> labels) implements Rule {}

    /** Another observation type joined to an attribute rule's records. */
    public record Join(String observation, String on, String label, String match) {}

    /**
     * An attribute rule: the values of {@code field} (a declared field,
     * {@code $month} or {@code $year}) among the selected records, rendered in
     * the top, breakdown or months style.
     */
    public record AttributeRule(String topic, String kind, String kindJoined,
                                Selection select, String field, String style,
                                double minShare, int minEach,
                                String details, int detailsMax,
                                Join join, String text, String textJoined, String item,
                                String label, Others others,
                                Pattern covers, Map<String, Map<String, String>> labels) implements Rule {}

    /**
     * The records a rule reads: the observation type, a {@code filter} of
     * field to lower-cased values, an optional earlier base rule's topic to
     * exclude near, whether only past records count, the minimum number of
     * records, and an optional place field.
     */
    public record Selection(String observation, Map<String, Set<String>> filter, String excludeNearBase,
                            boolean pastOnly, int minTotal, String place) {}

    /** A list rule: the values of {@code field} among the selected records. */
    public record ListRule(String topic, String kind, Selection select, String field,
                           String details, boolean excludeSaid, String text, String item,
                           Map<String, Map<String, String>> labels) implements Rule {}

    /**
     * A finding matching {@code pattern} or carrying any of {@code kinds},
     * tied to a roll-up {@code topic}; {@code unless} is an exception pattern.
     */
    public record Covered(Pattern pattern, Set<String> kinds, String topic,
                          Pattern unless) {}

    /** The profile used when no learn block is given: no observations and no roll-ups. */
    private static final LearnProfile NEUTRAL = new LearnProfile(Map.of(), Set.of());

    /**
     * Always the same shared instance, built by running the constructor on an empty map, so it
     * carries every default: the two default instructions, window year, source learn, redaction
     * on, max_rollups 20, and no patterns, types, rules or covered entries. That constructor reads
     * DEFAULT_INSTRUCTIONS, LABEL and KNOWN_KEYS, so NEUTRAL must stay declared below them in
     * static order.
     */
    public static LearnProfile neutral() {
        return NEUTRAL;
    }

    /**
     * Parses the {@code learn} block of a profile document by plain map
     * walking, with fixed word sets and ranges on every numeric setting.
     *
     * @param map the block's content; null or empty gives the neutral profile
     * @param kinds the profile's finding kinds, which roll-up rules must name
     */
    public static LearnProfile parse(Map<String, Object> map, Set<String> kinds) {
        // Both null and an empty map return the shared NEUTRAL instance without any parsing, and
        // kinds is not consulted.
        if (map == null || map.isEmpty()) {
            return NEUTRAL;
        }
        // Any invalid setting throws from inside the constructor, so a partly built profile is
        // never returned.
        return new LearnProfile(map, kinds);
    }

    /**
     * The steps below run in a fixed order because later ones read fields set by earlier ones.
     * observations must be set before parseRules resolves observation names, and rules must be set
     * before parseCovered collects their topics.
     */
    private LearnProfile(Map<String, Object> map, Set<String> kinds) {
        // Unknown keys are rejected before any value is read, so a typo is reported ahead of any
        // range error in another setting.
        for (String k : map.keySet()) {
            if (KNOWN_KEYS.contains(k) == false) {
                throw new IllegalArgumentException("unknown learn profile field [" + k + "]");
            }
        }
        // Whether the key is present decides this, not its content. "instructions: []" or a null
        // value gives an empty list that replaces the defaults, while a missing key keeps
        // DEFAULT_INSTRUCTIONS. Non-string entries become text, so 42 becomes "42".
        this.instructions = map.containsKey("instructions")
            ? List.copyOf(strings(map, "instructions")) : DEFAULT_INSTRUCTIONS;
        // Runs after the choice between given and default lines, so the defaults pass the same
        // limit. A line of 1001 characters throws.
        for (String line : this.instructions) {
            if (line.length() > 1000) {
                throw new IllegalArgumentException("learn profile [instructions] lines may be at most 1000 characters");
            }
        }
        // null when absent. A non-string value, or text of 601 characters, throws.
        this.olderNote = optionalString(map, "older_note", 600);
        // In each intIn call the numbers are default, minimum and maximum, and the range is
        // inclusive. An absent batch_documents gives 10, 0 or 51 throws, and the text "25" gives
        // 25.
        this.batchDocuments = intIn(map, "batch_documents", 10, 1, 50);
        this.batchChars = intIn(map, "batch_chars", 40000, 1000, 200000);
        this.documentChars = intIn(map, "document_chars", 6000, 200, 100000);
        // The default "year" is itself in the allowed set. The comparison is case-sensitive, so
        // "Year" is rejected.
        this.window = str(map, "window", "year");
        if (Set.of("year", "month", "all").contains(this.window) == false) {
            throw new IllegalArgumentException("learn profile [window] must be year, month or all");
        }
        this.maxDocuments = intIn(map, "max_documents", 5000, 1, 100000);
        // max_facts_per_batch may be 0 and max_calls_per_job defaults to 0. Both are only stored
        // here and exposed through accessors.
        this.maxFactsPerBatch = intIn(map, "max_facts_per_batch", 15, 0, 100);
        this.maxCallsPerJob = intIn(map, "max_calls_per_job", 0, 0, 100000);
        // The default "learn" matches LABEL. "Learn", or any source longer than 32 characters,
        // throws.
        this.source = str(map, "source", "learn");
        if (LABEL.matcher(source).matches() == false) {
            throw new IllegalArgumentException("learn profile [source] must match " + LABEL.pattern());
        }

        // gating and privacy
        Map<String, Object> select = object(map, "select");
        // A missing select block becomes an empty map through object, giving empty keep and skip
        // lists, and selects then accepts every slice.
        this.keep = patterns(select, "select.keep", "keep");
        this.skip = patterns(select, "select.skip", "skip");
        Map<String, Object> privacy = object(map, "privacy");
        // Unlike select, the privacy block's keys are checked strictly against drop and
        // redact_input.
        for (String k : privacy.keySet()) {
            if (Set.of("drop", "redact_input").contains(k) == false) {
                throw new IllegalArgumentException("unknown learn profile field [privacy." + k + "]");
            }
        }
        this.privacyDrop = patterns(privacy, "privacy.drop", "drop");
        // An absent or null value leaves redaction on. Otherwise only the text "true", in any
        // case, keeps it on, so false, "no" and even "yes" switch it off.
        this.redactInput = privacy.get("redact_input") == null
            || Boolean.parseBoolean(String.valueOf(privacy.get("redact_input")));

        // the declaration of observation types
        this.observations = parseObservations(object(map, "observations"));

        // the rules: fact types and the suppression filter in front of them
        this.maxRollups = intIn(map, "max_rollups", 20, 0, 200);
        // Set.copyOf drops duplicate kinds, so ["a","a"] becomes {a}. Each remaining kind must be
        // one of the profile's kinds, and this is checked before any rule is parsed.
        this.foldKinds = Set.copyOf(strings(map, "fold_kinds"));
        for (String k : foldKinds) {
            requireKind(kinds, "fold_kinds", k);
        }
        // A missing rollups key gives no rules; a value that is present must be a list of objects.
        this.rules = parseRules(map.get("rollups"), kinds);
        // Runs last because parseCovered reads this.rules to learn which topics exist.
        this.covered = parseCovered(map.get("covered"), kinds);
    }

    public List<String> instructions() {
        return instructions;
    }

    public String olderNote() {
        return olderNote;
    }

    public int batchDocuments() {
        return batchDocuments;
    }

    public int batchChars() {
        return batchChars;
    }

    public int documentChars() {
        return documentChars;
    }

    public String window() {
        return window;
    }

    public int maxDocuments() {
        return maxDocuments;
    }

    public int maxFactsPerBatch() {
        return maxFactsPerBatch;
    }

    public int maxCallsPerJob() {
        return maxCallsPerJob;
    }

    public String source() {
        return source;
    }

    public List<Pattern> keep() {
        return keep;
    }

    public List<Pattern> skip() {
        return skip;
    }

    public List<Pattern> privacyDrop() {
        return privacyDrop;
    }

    public boolean redactInput() {
        return redactInput;
    }

    public Map<String, ObservationType> observations() {
        return observations;
    }

    public List<Rule> rules() {
        return rules;
    }

    public int maxRollups() {
        return maxRollups;
    }

    public Set<String> foldKinds() {
        return foldKinds;
    }

    public List<Covered> covered() {
        return covered;
    }

    /**
     * Decides whether a slice is read at all: a title matching a {@code keep}
     * pattern is always read; otherwise a slice is skipped when its title OR
     * content matches a {@code skip} pattern.
     */
    public boolean selects(String title, String content) {
        String t = title == null ? "" : title;
        // keep is tried first and only against the title, so it overrides skip. With keep
        // ["invoice"] and skip ["draft"], the title "Invoice draft" returns true here, because the
        // patterns ignore case.
        for (Pattern p : keep) {
            if (p.matcher(t).find()) {
                return true;
            }
        }
        // Each pattern uses find, so a match anywhere in the title or the content excludes the
        // slice. Null content is never tested, and with no keep or skip patterns the method
        // returns true.
        for (Pattern p : skip) {
            if (p.matcher(t).find() || content != null && p.matcher(content).find()) {
                return false;
            }
        }
        return true;
    }

    /**
     * False only when no observation types were declared, as in the neutral profile.
     */
    public boolean observes() {
        return observations.isEmpty() == false;
    }

    /**
     * The count is checked before any entry, so 17 types throw even if every one is well formed.
     */
    private LinkedHashMap<String, ObservationType> parseObservations(Map<String, Object> map) {
        LinkedHashMap<String, ObservationType> out = new LinkedHashMap<>();
        if (map.size() > MAX_TYPES) {
            throw new IllegalArgumentException("learn profile [observations] may declare at most " + MAX_TYPES + " types");
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String name = e.getKey();
            if (NAME.matcher(name).matches() == false) {
                throw new IllegalArgumentException("learn profile observation [" + name + "] must match " + NAME.pattern());
            }
            // Each type must be an object, and its keys are checked against the six allowed ones
            // before any is read.
            Map<String, Object> o = asObject(e.getValue(), "observations." + name);
            for (String k : o.keySet()) {
                if (Set.of("description", "fields", "key", "date", "required", "void").contains(k) == false) {
                    throw new IllegalArgumentException("unknown learn profile field [observations." + name + "." + k + "]");
                }
            }
            Map<String, Field> fields = new LinkedHashMap<>();
            Map<String, Object> fsrc = asObject(o.get("fields"), "observations." + name + ".fields");
            // A missing or empty fields object, or one with more than 32 entries, falls to the
            // else branch and throws. key, date, required and void are checked only after the
            // fields are known, since each of them names fields.
            if (fsrc.isEmpty() == false && fsrc.size() <= MAX_FIELDS) {
                for (Map.Entry<String, Object> f : fsrc.entrySet()) {
                    String fname = f.getKey();
                    if (NAME.matcher(fname).matches() == false) {
                        throw new IllegalArgumentException("learn profile field [" + name + "." + fname
                            + "] must match " + NAME.pattern());
                    }
                    // The spec is turned into text with String.valueOf, so a non-string spec such
                    // as 5 becomes "5" and then fails in parseField.
                    fields.put(fname, parseField(name + "." + fname, fname, String.valueOf(f.getValue())));
                }
                List<String> key = strings(o, "key");
                // $doc is allowed beside declared fields, so ["$doc"] and ["$doc","vendor"] both
                // pass. A missing or empty key list is accepted and stored as empty.
                for (String k : key) {
                    if ("$doc".equals(k) == false && fields.containsKey(k) == false) {
                        throw new IllegalArgumentException("learn profile [observations." + name + ".key] names unknown field ["
                            + k + "]");
                    }
                }
                // date must name a field declared with type date; naming a text field or an
                // undeclared name throws.
                String date = o.get("date") == null ? null : String.valueOf(o.get("date"));
                if (date != null && (fields.containsKey(date) == false || fields.get(date).type() != FieldType.DATE)) {
                    throw new IllegalArgumentException("learn profile [observations." + name
                        + ".date] must name a date field");
                }
                List<String> required = strings(o, "required");
                for (String r : required) {
                    if (fields.containsKey(r) == false) {
                        throw new IllegalArgumentException("learn profile [observations." + name
                            + ".required] names unknown field [" + r + "]");
                    }
                }
                String voidField = null;
                Set<String> voidValues = Set.of();
                // The void field must be a declared field. Its values are lower-cased, so
                // "Cancelled" and "CANCELLED" both become "cancelled" and merge into one set
                // entry.
                if (o.get("void") != null) {
                    Map<String, Object> v = asObject(o.get("void"), "observations." + name + ".void");
                    voidField = String.valueOf(v.get("field"));
                    if (fields.containsKey(voidField) == false) {
                        throw new IllegalArgumentException("learn profile [observations." + name
                            + ".void.field] names unknown field");
                    }
                    voidValues = Set.copyOf(lower(strings(v, "values")));
                }
                // The stored fields map is a read-only copy in declaration order, and description
                // defaults to an empty string.
                out.put(name, new ObservationType(name, str(o, "description", ""), Collections.unmodifiableMap(
                    new LinkedHashMap<>(fields)), List.copyOf(key), date, List.copyOf(required), voidField, voidValues));
            } else {
                throw new IllegalArgumentException("learn profile [observations." + name + ".fields] must declare 1 to "
                    + MAX_FIELDS + " fields");
            }
        }
        return out;
    }

    /**
     * The spec "enum: paid | open ||" gives ENUM with [paid, open]: the text after "enum:" is
     * split on bars, each piece is trimmed, and empty pieces are dropped. The prefix test is
     * case-sensitive, so "Enum:paid" is tried as a plain type name instead and throws.
     */
    private static Field parseField(String where, String name, String spec) {
        String s = spec.trim();
        if (s.startsWith("enum:")) {
            List<String> values = new ArrayList<>();
            for (String v : s.substring(5).split("\\|")) {
                String t = v.trim();
                if (t.isEmpty() == false) {
                    values.add(t);
                }
            }
            // The 1 to 64 bound counts values after empty pieces are dropped, so "enum:|" throws.
            if (values.isEmpty() || values.size() > 64) {
                throw new IllegalArgumentException("learn profile field [" + where + "] enum must list 1 to 64 values");
            }
            return new Field(name, FieldType.ENUM, List.copyOf(values));
        }
        FieldType type;
        try {
            // Plain types are matched by upper-casing the spec, so "Date" and "date" both give
            // DATE. An unknown word such as "string" throws with the list of accepted spellings.
            type = FieldType.valueOf(s.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("learn profile field [" + where
                + "] must be text, number, integer, date, latitude, longitude or enum:a|b");
        }
        // The bare word "enum" passes valueOf but carries no values, so it is rejected here.
        if (type == FieldType.ENUM) {
            throw new IllegalArgumentException("learn profile field [" + where + "] enum must list its values: enum:a|b");
        }
        return new Field(name, type, List.of());
    }

    /**
     * topics gathers every rule topic and sub-topic across the whole list; bases holds only the
     * topics of base rules already parsed.
     */
    private List<Rule> parseRules(Object o, Set<String> kinds) {
        List<Rule> out = new ArrayList<>();
        List<Map<String, Object>> list = objects(o, "rollups");
        if (list.size() > MAX_RULES) {
            throw new IllegalArgumentException("learn profile [rollups] may hold at most " + MAX_RULES + " rules");
        }
        Set<String> topics = new LinkedHashSet<>();
        Set<String> bases = new LinkedHashSet<>();
        for (Map<String, Object> r : list) {
            // The topic is validated and claimed before type is looked at, so a rule with a bad
            // type still reports a bad or repeated topic first.
            String type = str(r, "type", null);
            String topic = str(r, "topic", null);
            if (topic == null || TOPIC.matcher(topic).matches() == false) {
                throw new IllegalArgumentException("learn profile rollup [topic] must match " + TOPIC.pattern());
            }
            if (topics.add(topic) == false) {
                throw new IllegalArgumentException("learn profile rollup topic [" + topic + "] is used twice");
            }
            String where = "rollups." + topic;
            // A missing type is mapped to the empty string and reaches the default branch, which
            // throws.
            Rule rule = switch (type == null ? "" : type) {
                case "base" -> parseBase(r, where, kinds);
                case "entity" -> parseEntity(r, where, kinds, bases, topics);
                case "attribute" -> parseAttribute(r, where, kinds, bases, topics);
                case "list" -> parseList(r, where, kinds, bases);
                default -> throw new IllegalArgumentException("learn profile [" + where
                    + ".type] must be base, entity, attribute or list");
            };
            // A base topic is added only after its own rule parses. exclude_near_base can
            // therefore name only base rules listed above, never the rule itself or a later one.
            if (rule instanceof BaseRule) {
                bases.add(topic);
            }
            out.add(rule);
        }
        return List.copyOf(out);
    }

    /**
     * The kind must be one of the profile's kinds. Each signal must name a declared observation
     * type, and its point and country settings are checked against that type's fields.
     */
    private BaseRule parseBase(Map<String, Object> r, String where, Set<String> kinds) {
        known(r, where, Set.of("type", "topic", "kind", "signals", "radius_km", "text"));
        String kind = str(r, "kind", null);
        requireKind(kinds, where + ".kind", kind);
        List<Signal> signals = new ArrayList<>();
        for (Map<String, Object> s : objects(r.get("signals"), where + ".signals")) {
            known(s, where + ".signals", Set.of("observation", "points", "country", "weight", "role", "min_count",
                "min_share"));
            ObservationType ot = observation(str(s, "observation", null), where + ".signals.observation");
            List<Point> points = new ArrayList<>();
            for (Map<String, Object> p : objects(s.get("points"), where + ".signals.points")) {
                known(p, where + ".signals.points", Set.of("name", "lat", "lon"));
                // name is mandatory and must be a field of the type; lat and lon may be left out
                // but are checked when given.
                String n = str(p, "name", null);
                requireField(ot, n, where + ".signals.points.name");
                String lat = str(p, "lat", null);
                String lon = str(p, "lon", null);
                if (lat != null) {
                    requireField(ot, lat, where + ".signals.points.lat");
                }
                if (lon != null) {
                    requireField(ot, lon, where + ".signals.points.lon");
                }
                points.add(new Point(n, lat, lon));
            }
            // A signal whose points are missing or empty throws, and a rule with no signals throws
            // below.
            if (points.isEmpty()) {
                throw new IllegalArgumentException("learn profile [" + where + ".signals] entries need points");
            }
            String country = str(s, "country", null);
            if (country != null) {
                requireField(ot, country, where + ".signals.country");
            }
            // role defaults to "area"; only area and town are accepted.
            String role = str(s, "role", "area");
            if (Set.of("area", "town").contains(role) == false) {
                throw new IllegalArgumentException("learn profile [" + where + ".signals.role] must be area or town");
            }
            // Defaults when absent: weight 1 (range 1 to 100), min_count 1 (range 1 to 100000) and
            // min_share 0.0 (range 0 to 1).
            signals.add(new Signal(ot.name(), List.copyOf(points), country, intIn(s, "weight", 1, 1, 100), role,
                intIn(s, "min_count", 1, 1, 100000), doubleIn(s, "min_share", 0.0, 0.0, 1.0)));
        }
        if (signals.isEmpty()) {
            throw new IllegalArgumentException("learn profile [" + where + ".signals] must name at least one signal");
        }
        // radius_km defaults to 80 within 0 to 2000. The text, or its default with {area} and a
        // bracketed {town} part, goes through Template.validate under the path
        // rollups.<topic>.text.
        return new BaseRule(str(r, "topic", null), kind, List.copyOf(signals),
            doubleIn(r, "radius_km", 80.0, 0.0, 2000.0), Template.validate(where + ".text",
            str(r,
            "text", "Based in the {area} area[ ({town})]")));
    }

    /**
     * Shared by entity, attribute and list rules. It reads observation, filter, exclude_near_base,
     * past_only, min_total and place directly from the rule's own object.
     */
    private Selection parseSelection(Map<String, Object> r, String where, Set<String> bases) {
        ObservationType ot = observation(str(r, "observation", null), where + ".observation");
        Map<String, Set<String>> filter = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : object(r, "filter").entrySet()) {
            // Keys starting with $ skip the field check, so {"$month": "March"} is accepted and
            // stored as {"$month": {"march"}}.
            if (e.getKey().startsWith("$") == false) {
                requireField(ot, e.getKey(), where + ".filter");
            }
            Object v = e.getValue();
            // A list value has each element turned into text, and any other value becomes a
            // one-item list. status: Done gives {done}, and status: [Done, OPEN] gives {done,
            // open}.
            List<String> values = v instanceof Collection<?> c
                ? c.stream().
            map(String::valueOf).toList() : List.of(String.valueOf(v));
            filter.put(e.getKey(), Set.copyOf(lower(values)));
        }
        String near = str(r, "exclude_near_base", null);
        // Only topics in bases, that is base rules parsed earlier in the list, are accepted.
        if (near != null && bases.contains(near) == false) {
            throw new IllegalArgumentException("learn profile [" + where
                + ".exclude_near_base] must name an earlier base rule's topic");
        }
        // Only the text "true", in any case, sets pastOnly; "yes" leaves it false. When it is
        // true, the observation type must declare a date field.
        boolean pastOnly = Boolean.parseBoolean(String.valueOf(r.getOrDefault("past_only", "false")));
        if (pastOnly && ot.date() == null) {
            throw new IllegalArgumentException("learn profile [" + where + ".past_only] needs an observation with a date");
        }
        String place = str(r, "place", null);
        if (place != null) {
            requireField(ot, place, where + ".place");
        }
        // min_total defaults to 1 within 1 to 100000, and the filter map is stored read-only.
        return new Selection(ot.name(), Map.copyOf(filter), near, pastOnly, intIn(r, "min_total", 1, 1, 100000),
            place);
    }

    private EntityRule parseEntity(Map<String, Object> r, String where, Set<String> kinds, Set<String> bases,
                                   Set<String> topics) {
        known(r, where, Set.of("type", "topic", "kind", "observation", "filter", "exclude_near_base", "past_only",
            "min_total", "place", "name", "period", "min_count", "max", "purpose", "purpose_words", "details",
            "details_max", "usual_month", "text", "groups",
            "outlier", "others", "labels"));
        String kind = str(r, "kind", null);
        requireKind(kinds, where + ".kind", kind);
        Selection sel = parseSelection(r, where, bases);
        // This lookup cannot miss, because parseSelection has already resolved the same name
        // through observation().
        ObservationType ot = observations.get(sel.observation());
        String name = str(r, "name", null);
        requireField(ot, name, where + ".name");
        // period is checked before the date requirement, so a bad period is reported first. A date
        // field is needed whatever the period.
        String period = str(r, "period", "month");
        if (Set.of("month", "year", "day").contains(period) == false) {
            throw new IllegalArgumentException("learn profile [" + where + ".period] must be month, year or day");
        }
        if (ot.date() == null) {
            throw new IllegalArgumentException("learn profile [" + where + "] counts periods, so its observation needs a date");
        }
        String purpose = str(r, "purpose", null);
        if (purpose != null) {
            requireField(ot, purpose, where + ".purpose");
        }
        String details = str(r, "details", null);
        if (details != null) {
            requireField(ot, details, where + ".details");
        }
        List<Group> groups = new ArrayList<>();
        // Each group claims its topic in the shared set, so it must differ from every rule topic
        // and sub-topic seen so far. item defaults to "{name} ({count})", item_first is validated
        // only when given, and max defaults to 8 within 1 to 50.
        for (Map<String, Object> g : objects(r.get("groups"), where + ".groups")) {
            known(g, where + ".groups", Set.of("purpose", "topic", "text", "item", "item_first", "max"));
            String gt = subTopic(g, where + ".groups", topics);
            groups.add(new Group(str(g, "purpose", null), gt, Template.validate(where + ".groups.text", str(g,
                "text", null)), Template.validate(where + ".groups.item", str(g, "item",
                "{name} ({count})")), g.get("item_first") == null ? null
                    : Template.validate(where + ".groups.item_first", str(g, "item_first", null)), intIn(g, "max",
                    8, 1, 50)));
        }
        Outlier outlier = null;
        // The outlier's field must be a declared field and its topic is claimed like a group's.
        // item has a default template and max defaults to 6 within 1 to 50.
        if (r.get("outlier") != null) {
            Map<String, Object> o = asObject(r.get("outlier"), where + ".outlier");
            known(o, where + ".outlier", Set.of("field", "topic", "text", "item", "max"));
            String field = str(o, "field", null);
            requireField(ot, field, where + ".outlier.field");
            outlier = new Outlier(field, subTopic(o, where + ".outlier", topics), Template.validate(where
                + ".outlier.text", str(o, "text", null)), Template.validate(where + ".outlier.item", str(o, "item",
                    "{name}[, {label}] ({month} {year})")), intIn(o, "max", 6, 1, 50));
        }
        // null when no others block is given.
        Others others = parseOthers(r.get("others"), where + ".others", topics);
        // Numeric defaults: min_count 2 (range 1 to 1000), max 6 (range 0 to 100) and details_max
        // 2 (range 0 to 10). usual_month is on only while its text reads "true" in any case.
        // purpose_words keys are lower-cased through stringMap.
        return new EntityRule(str(r, "topic", null), kind, sel, name, period, intIn(r, "min_count", 2, 1, 1000),
            intIn(r, "max", 6, 0, 100), purpose,
            stringMap(r.get("purpose_words"), where + ".purpose_words"), details, intIn(r, "details_max", 2, 0, 10),
            Boolean.parseBoolean(String.valueOf(r.getOrDefault(
                "usual_month", "true"))), Template.validate(where + ".text", str(r, "text", "{name}: {count} times ({years})[, "
                    + "mostly {purpose}[ ({details})]]")),
            List.copyOf(groups), outlier,
            others, labels(r.get("labels"), where + ".labels"));
    }

    /**
     * Returns null when absent. Otherwise the topic is claimed in the shared set, max defaults to
     * 8 within 1 to 50, and other defaults to "other".
     */
    private Others parseOthers(Object o, String where, Set<String> topics) {
        if (o == null) {
            return null;
        }
        Map<String, Object> m = asObject(o, where);
        known(m, where, Set.of("topic", "text", "item", "max", "other", "min_count"));
        return new Others(subTopic(m, where, topics), Template.validate(where + ".text", str(m, "text", null)),
            intIn(m, "max", 8, 1, 50), str(m, "other", "other"));
    }

    private AttributeRule parseAttribute(Map<String, Object> r, String where, Set<String> kinds, Set<String> bases,
                                         Set<String> topics) {
        known(r, where, Set.of("type", "topic", "kind", "kind_joined", "observation", "filter", "exclude_near_base",
            "past_only", "min_total", "place", "field", "style", "min_share",
            "min_each", "details", "details_max", "join", "text", "text_joined", "item",
            "label", "others",
            "covers", "labels"));
        String kind = str(r, "kind", null);
        requireKind(kinds, where + ".kind", kind);
        // kind_joined falls back to kind and is checked against the profile's kinds either way.
        String kindJoined = str(r, "kind_joined", kind);
        requireKind(kinds, where + ".kind_joined", kindJoined);
        Selection sel = parseSelection(r, where, bases);
        ObservationType ot = observations.get(sel.observation());
        String field = str(r, "field", null);
        // $month and $year are not declared fields, so they are allowed only when the observation
        // has a date; any other value must be a declared field.
        if ("$month".equals(field) || "$year".equals(field)) {
            if (ot.date() == null) {
                throw new IllegalArgumentException("learn profile [" + where + ".field] " + field
                    + " needs an observation with a date");
            }
        } else {
            requireField(ot, field, where + ".field");
        }
        String style = str(r, "style", "top");
        if (Set.of("top", "breakdown", "months").contains(style) == false) {
            throw new IllegalArgumentException("learn profile [" + where + ".style] must be top, breakdown or months");
        }
        // The months style needs field $month, so style months with field $year throws.
        if ("months".equals(style) && "$month".equals(field) == false) {
            throw new IllegalArgumentException("learn profile [" + where + "] style months counts the field $month");
        }
        String details = str(r, "details", null);
        if (details != null) {
            requireField(ot, details, where + ".details");
        }
        Join join = null;
        if (r.get("join") != null) {
            Map<String, Object> j = asObject(r.get("join"), where + ".join");
            known(j, where + ".join", Set.of("observation", "on", "label", "match"));
            ObservationType jt = observation(str(j, "observation", null), where + ".join.observation");
            String on = str(j, "on", null);
            requireField(jt, on, where + ".join.on");
            // match defaults to the on field's name. label is passed to Template.validate even
            // when absent, as null.
            join = new Join(jt.name(), on, Template.validate(where + ".join.label", str(j, "label", null)),
                str(j, "match", on));
        }
        // The default text depends on style: months gives "{label} mostly in {list}", breakdown
        // gives "{list}", and top gives the count sentence.
        String defaultText = "months".equals(style) ? "{label} mostly in {list}"
            : "breakdown".equals(style) ? "{list}" : "Mostly {value}: {count} of {total} ({years})";
        String covers = str(r, "covers", null);
        // min_share defaults to 0.5 for months and 0.0 otherwise, within 0 to 1; min_each defaults
        // to 2 and details_max to 3. text_joined is kept only when given, and covers is compiled
        // case-insensitively through compile.
        return new AttributeRule(str(r, "topic", null), kind, kindJoined, sel, field, style,
            doubleIn(r, "min_share", "months".equals(style) ? 0.5 : 0.0, 0.0, 1.0), intIn(r, "min_each", 2, 1, 1000),
            details, intIn(r, "details_max", 3, 0, 10), join, Template.validate(where + ".text", str(r, "text", defaultText)),
            r.get("text_joined") == null ? null : Template.validate(where + ".text_joined", str(r, "text_joined", null)),
            Template.validate(
            where + ".item", str(r, "item", "{value} ({count})")), str(r, "label", ""), parseOthers(r.get("others"),
                where + ".others",
            topics), covers == null ? null : compile(where + ".covers", covers), labels(r.get("labels"), where + ".labels"));
    }

    /**
     * Unlike attribute rules, field must be a declared field here; $month and $year are not
     * accepted.
     */
    private ListRule parseList(Map<String, Object> r, String where, Set<String> kinds, Set<String> bases) {
        known(r, where, Set.of("type", "topic", "kind", "observation", "filter", "exclude_near_base", "past_only",
            "min_total", "place", "field", "details", "exclude_said",
            "text", "item", "labels"));
        String kind = str(r, "kind", null);
        requireKind(kinds, where + ".kind", kind);
        Selection sel = parseSelection(r, where, bases);
        ObservationType ot = observations.get(sel.observation());
        String field = str(r, "field", null);
        requireField(ot, field, where + ".field");
        String details = str(r, "details", null);
        if (details != null) {
            requireField(ot, details, where + ".details");
        }
        // exclude_said is on unless its text reads other than "true". text defaults to "{list}"
        // and item to "{value}" with a bracketed details part.
        return new ListRule(str(r, "topic", null), kind, sel, field, details, Boolean.parseBoolean(String.valueOf(r.getOrDefault(
            "exclude_said", "true"))), Template.validate(where + ".text", str(r, "text", "{list}")),
            Template.validate(
            where + ".item", str(r, "item", "{value}[ ({details})]")), labels(r.get("labels"), where + ".labels"));
    }

    private List<Covered> parseCovered(Object o, Set<String> kinds) {
        List<Covered> out = new ArrayList<>();
        Set<String> topics = new LinkedHashSet<>();
        // Only the rules' own topics count here; sub-topics from groups, outlier and others are
        // not accepted as a covered topic.
        for (Rule r : rules) {
            topics.add(r.topic());
        }
        for (Map<String, Object> c : objects(o, "covered")) {
            known(c, "covered", Set.of("pattern", "kinds", "topic", "unless"));
            String topic = str(c, "topic", null);
            if (topic == null || topics.contains(topic) == false) {
                throw new IllegalArgumentException("learn profile [covered.topic] must name a roll-up rule's topic");
            }
            // Duplicate kinds collapse through Set.copyOf, then each must be one of the profile's
            // kinds.
            Set<String> ks = Set.copyOf(strings(c, "kinds"));
            for (String k : ks) {
                requireKind(kinds, "covered.kinds", k);
            }
            String pattern = str(c, "pattern", null);
            String unless = str(c, "unless", null);
            // An entry needs a pattern, kinds or both; unless alone is not enough.
            if (pattern == null && ks.isEmpty()) {
                throw new IllegalArgumentException("learn profile [covered] entries need a pattern or kinds");
            }
            // pattern and unless each stay null when absent and are compiled case-insensitively
            // when given.
            out.add(new Covered(pattern == null ? null
                : compile("covered.pattern", pattern), ks, topic, unless == null ? null
                    : compile("covered.unless", unless)));
        }
        return List.copyOf(out);
    }

    /**
     * Adds to the caller's set, so the claim blocks the same name for all later rules and
     * sub-topics in this parse.
     */
    private String subTopic(Map<String, Object> m, String where, Set<String> topics) {
        String t = str(m, "topic", null);
        if (t == null || TOPIC.matcher(t).matches() == false) {
            throw new IllegalArgumentException("learn profile [" + where + ".topic] must match " + TOPIC.pattern());
        }
        if (topics.add(t) == false) {
            throw new IllegalArgumentException("learn profile rollup topic [" + t + "] is used twice");
        }
        return t;
    }

    /**
     * Resolves against observations, which must already be filled. A null or undeclared name
     * throws with the given path.
     */
    private ObservationType observation(String name, String where) {
        ObservationType ot = name == null ? null : observations.get(name);
        if (ot == null) {
            throw new IllegalArgumentException("learn profile [" + where + "] must name a declared observation type");
        }
        return ot;
    }

    /**
     * A null field name also throws, so mandatory settings such as name and field are checked for
     * presence by this same call.
     */
    private static void requireField(ObservationType ot, String field, String where) {
        if (field == null || ot.fields().containsKey(field) == false) {
            throw new IllegalArgumentException("learn profile [" + where + "] names [" + field
                + "], not a field of [" + ot.name() + "]");
        }
    }

    /**
     * A null kind throws too, which makes kind mandatory on every rule.
     */
    private static void requireKind(Set<String> kinds, String where, String kind) {
        if (kind == null || kinds.contains(kind) == false) {
            throw new IllegalArgumentException("learn profile [" + where + "] names [" + kind
                + "], which is not one of the profile's kinds");
        }
    }

    /**
     * Keys are compared exactly, so "Topic" counts as unknown. The error path joins where and the
     * offending key.
     */
    private static void known(Map<String, Object> m, String where, Set<String> keys) {
        for (String k : m.keySet()) {
            if (keys.contains(k) == false) {
                throw new IllegalArgumentException("unknown learn profile field [" + where + "." + k + "]");
            }
        }
    }

    /**
     * Two levels: outer keys are kept as written, and each inner map is read through stringMap, so
     * its keys are lower-cased and its values turned into text. An absent value gives an empty
     * map.
     */
    private static Map<String, Map<String, String>> labels(Object o, String where) {
        if (o == null) {
            return Map.of();
        }
        Map<String, Object> m = asObject(o, where);
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            out.put(e.getKey(), stringMap(e.getValue(), where + "." + e.getKey()));
        }
        return Map.copyOf(out);
    }

    /**
     * Keys are lower-cased with the root locale, so "Paid" and "paid" land on one key and the
     * later entry wins. Values become text, so 3 becomes "3". More than 200 entries throw.
     */
    private static Map<String, String> stringMap(Object o, String where) {
        if (o == null) {
            return Map.of();
        }
        Map<String, Object> m = asObject(o, where);
        if (m.size() > MAX_LIST) {
            throw new IllegalArgumentException("learn profile [" + where + "] may hold at most " + MAX_LIST + " entries");
        }
        Map<String, String> out = new LinkedHashMap<>();
        m.forEach((k, v) -> out.put(k.toLowerCase(Locale.ROOT), String.valueOf(v)));
        return Map.copyOf(out);
    }

    /**
     * A null value counts as an empty object, which is how every missing optional block becomes an
     * empty map. Keys are converted with String.valueOf into a fresh map that keeps their order.
     */
    private static Map<String, Object> asObject(Object o, String where) {
        if (o == null) {
            return Map.of();
        }
        if (o instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put(String.valueOf(k), v));
            return out;
        }
        throw new IllegalArgumentException("learn profile [" + where + "] must be an object");
    }

    private static Map<String, Object> object(Map<String, Object> map, String field) {
        return asObject(map.get(field), field);
    }

    /**
     * A null element becomes an empty map through asObject. Every caller here then reads a
     * mandatory key such as topic, observation or name from it, so it throws at that point.
     */
    private static List<Map<String, Object>> objects(Object o, String where) {
        if (o == null) {
            return List.of();
        }
        if (o instanceof Collection<?> c) {
            if (c.size() > MAX_LIST) {
                throw new IllegalArgumentException("learn profile [" + where + "] may hold at most " + MAX_LIST + " entries");
            }
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object v : c) {
                out.add(asObject(v, where));
            }
            return out;
        }
        throw new IllegalArgumentException("learn profile [" + where + "] must be a list of objects");
    }

    /**
     * Non-string elements become text, so 7 becomes "7", but a null element throws. A single
     * string instead of a list throws; it is not wrapped into a list.
     */
    private static List<String> strings(Map<String, Object> map, String field) {
        Object o = map.get(field);
        if (o == null) {
            return List.of();
        }
        if (o instanceof Collection<?> c) {
            if (c.size() > MAX_LIST) {
                throw new IllegalArgumentException("learn profile [" + field + "] may hold at most " + MAX_LIST + " entries");
            }
            List<String> out = new ArrayList<>();
            for (Object v : c) {
                if (v == null) {
                    throw new IllegalArgumentException("learn profile [" + field + "] may not contain null");
                }
                out.add(String.valueOf(v));
            }
            return out;
        }
        throw new IllegalArgumentException("learn profile [" + field + "] must be a list");
    }

    private static List<String> lower(List<String> in) {
        List<String> out = new ArrayList<>();
        for (String s : in) {
            out.add(s.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /**
     * Only real String values pass, so a number given for a text setting throws. The message names
     * only the key, not its full path. Text longer than 4000 characters throws.
     */
    private static String str(Map<String, Object> map, String field, String dflt) {
        Object o = map.get(field);
        if (o == null) {
            return dflt;
        }
        if (o instanceof String s) {
            if (s.length() > 4000) {
                throw new IllegalArgumentException("learn profile [" + field + "] is too long");
            }
            return s;
        }
        throw new IllegalArgumentException("learn profile [" + field + "] must be a string");
    }

    /**
     * Adds a setting-specific length cap on top of str's 4000-character limit; null passes through
     * for an absent key.
     */
    private static String optionalString(Map<String, Object> map, String field, int max) {
        String s = str(map, field, null);
        if (s != null && s.length() > max) {
            throw new IllegalArgumentException("learn profile [" + field + "] may be at most " + max + " characters");
        }
        return s;
    }

    /**
     * Numbers are cut to int with intValue, so 2.9 becomes 2. Other values are trimmed and parsed,
     * so " 12 " gives 12 while "1.5" throws. The range is inclusive at both ends.
     */
    private static int intIn(Map<String, Object> map, String field, int dflt, int min, int max) {
        Object o = map.get(field);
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
                throw new IllegalArgumentException("learn profile [" + field + "] must be an integer");
            }
        }
        if (v < min || v > max) {
            throw new IllegalArgumentException("learn profile [" + field + "] must be in [" + min + ", " + max + "]");
        }
        return v;
    }

    /**
     * Text such as "0.25" is trimmed and parsed. "Infinity" parses but then fails the range check
     * below.
     */
    private static double doubleIn(Map<String, Object> map, String field, double dflt, double min, double max) {
        Object o = map.get(field);
        if (o == null) {
            return dflt;
        }
        double v;
        if (o instanceof Number n) {
            v = n.doubleValue();
        } else {
            try {
                v = Double.parseDouble(String.valueOf(o).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("learn profile [" + field + "] must be a number");
            }
        }
        // written so that NaN is rejected too
        if ((v >= min && v <= max) == false) {
            throw new IllegalArgumentException("learn profile [" + field + "] must be in [" + min + ", " + max + "]");
        }
        return v;
    }

    /** Compiles an operator pattern as a case-insensitive, unicode-aware regex. */
    private static Pattern compile(String field, String regex) {
        // The length limit is checked before compiling. A syntax error is rethrown as
        // IllegalArgumentException carrying only the regex engine's description.
        if (regex.length() > MAX_PATTERN_LENGTH) {
            throw new IllegalArgumentException("learn profile [" + field + "] pattern is longer than "
                + MAX_PATTERN_LENGTH);
        }
        try {
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        } catch (PatternSyntaxException e) {
            throw new IllegalArgumentException("learn profile [" + field + "] pattern does not compile: "
                + e.getDescription());
        }
    }

    /**
     * Every entry of the named list is compiled under one error path, such as select.keep. An
     * absent list gives an empty result, and the result is read-only.
     */
    private static List<Pattern> patterns(Map<String, Object> src, String where, String field) {
        List<Pattern> out = new ArrayList<>();
        for (String p : strings(src, field)) {
            out.add(compile(where, p));
        }
        return List.copyOf(out);
    }
}
