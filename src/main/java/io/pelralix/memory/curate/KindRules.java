/*
 * Decides the kind a memory is filed under, or that it is dropped, by applying the profile's rule
 * lists in a fixed order. kindFor and heldKind serve the exchange side, factsKind the stored-facts
 * side, and both paths can end in the require gate. Within each list the first rule that applies
 * wins.
 */
package io.pelralix.memory.curate;

import java.util.List;

/**
 * Profile-driven kind decisions: fixed kinds, re-filing, temporal and
 * require rules, and drop kinds.
 */
public final class KindRules {

    private KindRules() {}

    /**
     * The first {@code reclassify} rule (scoped to {@code mode}) whose pattern
     * matches re-files the memory, unless its current kind is fixed;
     * otherwise the current kind survives.
     */
    public static String kindFor(CurateProfile profile, String text, String kind, CurateProfile.Mode mode) {
        // A fixed kind skips re-filing, but heldKind still passes it through the require gate.
        if (profile.fixedKinds().contains(kind)) return kind;
        for (CurateProfile.Reclassify r : profile.reclassify()) {
            // A rule applies only if it lists this mode and its pattern finds a match anywhere in
            // the text.
            if (r.modes().contains(mode) && r.pattern().matcher(text).find()) return r.kind();
        }
        return kind;
    }

    /** kindFor in the exchange mode, then the profile's {@code require} gate. */
    public static String heldKind(CurateProfile profile, String text, String kind) {
        String k = kindFor(profile, text, kind, CurateProfile.Mode.EXCHANGE);
        return required(profile, text, k);
    }

    /**
     * The stored-facts side's full kind decision: the drop kinds (null), the
     * fixed kinds, the facts-mode re-file rules, the temporal rule for the kind
     * (undated, past, future or dated), then the require gate. Null means drop.
     * {@code thisMonth} is yyyy-MM.
     */
    public static String factsKind(CurateProfile profile, String text, String kind, String thisMonth) {
        // Drop kinds are checked before fixed kinds, so a kind in both lists is dropped.
        if (profile.dropKinds().contains(kind)) return null;
        // Unlike heldKind, a fixed kind here also skips the temporal and require rules.
        if (profile.fixedKinds().contains(kind)) return kind;
        for (CurateProfile.Reclassify r : profile.reclassify()) {
            if (r.modes().contains(CurateProfile.Mode.FACTS) && r.pattern().matcher(text).find()) {
                // A re-filed kind is returned directly, without the temporal or require checks for
                // the new kind.
                return r.kind();
            }
        }
        for (CurateProfile.Temporal t : profile.temporal()) {
            if (!t.kind().equals(kind)) continue;
            String target = temporalTarget(t, FactText.monthsIn(text), thisMonth);
            // Only the first temporal rule for the kind is consulted: a null target breaks to the
            // require gate, and the literal target "drop" means null.
            if (target != null) return "drop".equals(target) ? null : target;
            break;
        }
        return required(profile, text, kind);
    }

    private static String temporalTarget(CurateProfile.Temporal t, List<String> months, String thisMonth) {
        // Text without month references takes the undated target, which may be null.
        if (months.isEmpty()) return t.undated();
        // yyyy-MM strings order by date when compared as text; with thisMonth 2024-05, [2024-03]
        // is past, [2024-03, 2024-07] is future, and [2024-05] is neither and falls to dated.
        boolean past = months.stream().allMatch(m -> m.compareTo(thisMonth) < 0);
        if (past) return t.past();
        boolean future = months.stream().anyMatch(m -> m.compareTo(thisMonth) > 0);
        // A future month without a future target falls back to dated.
        if (future && t.future() != null) return t.future();
        return t.dated();
    }

    /**
     * The first {@code require} rule for this kind whose pattern does not match
     * the text decides the kind; with no failing rule (or no matching kind)
     * the kind survives.
     */
    private static String required(CurateProfile profile, String text, String kind) {
        for (CurateProfile.Require r : profile.require()) {
            // A rule fails when its pattern does not match; the first failing rule for the kind
            // returns its otherwise value, and later rules for that kind are not tried.
            if (r.kind().equals(kind) && !r.pattern().matcher(text).find()) return r.otherwise();
        }
        return kind;
    }
}
