/*
 * Reduces the observations gathered from all documents to one entry per identity, using the
 * profile's observation types. merge keeps only declared types and orders them by the date their
 * document was seen. It folds each one into the earlier entry with the same key, drops entries
 * whose void field holds a void value, and sorts the rest by each entry's own date and then its
 * key. The result is an immutable list.
 */
package io.pelralix.memory.learn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The ledger: merge observations from every document into entities, applying the profile's
 * deduplication rules and its {@code void} values. Deterministic - the same inputs give
 * the same ledger.
 */
public final class Ledger {

    private Ledger() {}

    /**
     * Merges {@code all} (each tagged with the date it was seen) into the
     * ledger: one merged observation per {@link Observation#key identity}, later values
     * overriding, void entities dropped, listed chronologically for answering.
     */
    public static List<Observation> merge(LearnProfile profile, Collection<Observation> all) {
        // Observations of undeclared types are dropped here, which is why the type lookups below
        // never return null.
        List<Observation> sorted = new ArrayList<>();
        for (Observation o : all) {
            if (profile.observations().containsKey(o.type())) {
                sorted.add(o);
            }
        }
        // seen is compared as text, which is chronological for yyyy-mm-dd values. List.sort is
        // stable, so among observations seen on the same date, the later one in the input wins.
        sorted.sort(Comparator.comparing(Observation::seen));
        Map<String, Observation> byKey = new LinkedHashMap<>();
        for (Observation o : sorted) {
            LearnProfile.ObservationType type = profile.observations().get(o.type());
            String key = o.key(type);
            Observation prev = byKey.get(key);
            if (prev == null) {
                byKey.put(key, o);
                continue;
            }
            // The merge works field by field: {city: a, note: x} followed by {city: b} gives
            // {city: b, note: x}. The merged entry takes the later observation's seen and doc.
            Map<String, Object> fields = new LinkedHashMap<>(prev.fields());
            fields.putAll(o.fields()); // the later observation's fields override
            byKey.put(key, new Observation(o.type(), fields, o.seen(), o.doc()));
        }
        List<Observation> out = new ArrayList<>();
        for (Observation o : byKey.values()) {
            LearnProfile.ObservationType type = profile.observations().get(o.type());
            // The void check runs after merging, so a later void value removes an entity that
            // earlier observations built up. The value is lowercased before lookup, so voidValues
            // entries only match in lowercase.
            if (type.voidField() != null) {
                String v = o.text(type.voidField());
                if (v != null && type.voidValues().contains(v.toLowerCase(Locale.ROOT))) {
                    continue;
                }
            }
            out.add(o);
        }
        // Entries without a date sort as the empty string, so they come first. Ties on date are
        // broken by key, so the order does not depend on input order.
        out.sort(Comparator.comparing((Observation o1) -> {
            String d = o1.date(profile.observations().get(o1.type()));
            return d == null ? "" : d;
        }).thenComparing(o1 -> o1.key(profile.observations().get(o1.type()))));
        return List.copyOf(out);
    }
}
