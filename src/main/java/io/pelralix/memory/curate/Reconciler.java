/*
 * Decides, in order, the fate of each proposed memory change against the memories that were shown.
 * Each op other than a delete first has its kind, length and advice checked and its kind refiled;
 * an ADD may then be turned into an update of the one memory it corrects or refines, or refused as
 * a duplicate. Updates and deletes must name a shown memory not yet changed in the pass, and
 * pinned ones in EXCHANGE mode need the user's own words. The loop shares three pieces of state
 * across ops: touched ids, normalised texts and accepted adds. Earlier decisions therefore shape
 * later ones, and the order of the ops matters.
 */
package io.pelralix.memory.curate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decides what may change: each proposed operation is accepted, possibly
 * rewritten into another form, or refused with a reason. It reads only the
 * profile, the memories that were shown and the exchange.
 */
public final class Reconciler {

    /**
     * Only static methods; no instances.
     */
    private Reconciler() {}

    /**
     * One Decision per proposed op, in the order the ops were given.
     */
    public record Result(List<Decision> decisions) {
        /**
         * Returns each accepted decision's result, which may differ in type, text or kind from
         * what was proposed, for example an ADD rewritten as an update.
         */
        public List<CurateOp> accepted() {
            List<CurateOp> out = new ArrayList<>();
            for (Decision d : decisions) {
                if (d.accepted()) {
                    out.add(d.result());
                }
            }
            return out;
        }
        /**
         * Keeps whole decisions rather than ops, so each refusal's reason code and message stay
         * available.
         */
        public List<Decision> refused() {
            List<Decision> out = new ArrayList<>();
            for (Decision d : decisions) {
                if (!d.accepted()) {
                    out.add(d);
                }
            }
            return out;
        }
    }

    /**
     * Reconciles in EXCHANGE mode. The exchange decides whether a change to a
     * pinned memory was asked for; without one, pinned memories are not changed.
     */
    public static Result reconcile(CurateProfile profile, List<HeldMemory> shown,
                                  List<CurateOp> ops, Exchange exchange) {
        // Callers without a mode get EXCHANGE, the stricter handling of pinned memories.
        return reconcile(profile, shown, ops, exchange, CurateProfile.Mode.EXCHANGE);
    }

    /** Reconciles for one mode. In FACTS mode protected memories are never superseded. */
    public static Result reconcile(CurateProfile profile, List<HeldMemory> shown,
                                  List<CurateOp> ops, Exchange exchange,
                                  CurateProfile.Mode mode) {
        // If two shown memories share an id, the later one wins in byId. texts starts with the
        // normalised shown texts and grows with every accepted ADD and UPDATE.
        Map<String, HeldMemory> byId = new HashMap<>();
        Set<String> texts = new HashSet<>();
        for (HeldMemory m : shown) {
            byId.put(m.id(), m);
            texts.add(FactText.norm(m.text()));
        }
        // Ids already changed in this pass. A memory gets at most one change, and a touched memory
        // is no longer a target for superseding or refining.
        Set<String> touched = new HashSet<>();
        List<CurateOp> addsAccepted = new ArrayList<>();
        List<Decision> decisions = new ArrayList<>();

        // Ops are judged in the given order, so the first of two conflicting ops wins. For
        // example, with two UPDATEs of the same id, the first is accepted and the second is
        // refused with ID_ALREADY_CHANGED.
        for (CurateOp proposed : ops) {
            // Reasons that fired along the way travel with the decision, whether it is accepted or
            // refused.
            List<ReasonCode> fired = new ArrayList<>();
            // proposed stays as given for the decision record, while op is rewritten step by step.
            CurateOp op = proposed;
            // A DELETE skips the kind, length and advice checks and is judged only by id, touch
            // and pinning below.
            if (op.type() != CurateOp.Type.DELETE) {
                if (!profile.isKind(op.kind())) {
                    decisions.add(Decision.refuse(proposed, fired, ReasonCode.UNKNOWN_KIND,
                        "unknown kind [" + op.kind() + "]"));
                    continue;
                }
                // A null text becomes empty, so it is refused for length whenever minText is above
                // zero.
                String t = op.text() == null ? "" : op.text().trim();
                if (outOfBounds(profile, t)) {
                    decisions.add(Decision.refuse(proposed, fired, ReasonCode.TEXT_LENGTH, null));
                    continue;
                }
                // advice does not belong in memory: strip it and keep the fact
                String fact = FactText.stripAdvice(profile, t);
                // A null from stripping refuses the whole op with ADVICE; a changed but non-null
                // result carries on with the stripped text.
                if (fact == null) {
                    decisions.add(Decision.refuse(proposed, fired, ReasonCode.ADVICE, null));
                    continue;
                }
                if (!fact.equals(t)) {
                    fired.add(ReasonCode.ADVICE_STRIPPED);
                    t = fact;
                    // stripping can leave a fragment; test what will be remembered
                    if (outOfBounds(profile, t)) {
                        decisions.add(Decision.refuse(proposed, fired, ReasonCode.TEXT_LENGTH, null));
                        continue;
                    }
                }
                // the fact decides its own kind, read once the advice is stripped
                String kind = KindRules.kindFor(profile, t, op.kind(), mode);
                if (!kind.equals(op.kind())) {
                    fired.add(ReasonCode.KIND_REFILED);
                }
                // From here on, the checks and any accepted result use the trimmed, stripped text
                // and the final kind, not the proposed ones.
                op = op.withText(t).withKind(kind);
            }
            // An ADD that corrects one shown memory of the same subject becomes
            // an update of it, whatever the model labelled it.
            if (op.type() == CurateOp.Type.ADD) {
                // Runs before the duplicate checks. A correction that becomes an update skips
                // them, since its type is no longer ADD. In FACTS mode protected memories are left
                // out as targets.
                String corrects = supersedes(profile, shown, op.text(), touched, mode == CurateProfile.Mode.FACTS);
                if (corrects != null) {
                    // As an update, the op now goes through the shown-id, already-changed, pinning
                    // and no-change checks below.
                    op = op.asUpdateOf(corrects);
                    fired.add(ReasonCode.SUPERSEDED);
                }
            }
            // An ADD redundant with memory is refused, unless it is a richer
            // form of exactly one held memory that may be refined, in which
            // case it becomes an update of that memory.
            if (op.type() == CurateOp.Type.ADD) {
                // Compares exact normalised text against shown memories and the texts of adds and
                // updates already accepted in this pass.
                String n = FactText.norm(op.text());
                if (texts.contains(n)) {
                    decisions.add(Decision.refuse(proposed, fired, ReasonCode.DUPLICATE, "already remembered"));
                    continue;
                }
                // a model that repeats itself in one reply means one fact
                final CurateOp add = op;
                // Only adds accepted earlier in this pass are compared, so the first of two
                // same-fact adds is kept.
                if (addsAccepted.stream().anyMatch(a ->
                        FactText.sameFact(profile, a.text(), a.kind(), add.text(), add.kind()))) {
                    decisions.add(Decision.refuse(proposed, fired, ReasonCode.DUPLICATE, "repeats another add in this pass"));
                    continue;
                }
                // held memories not yet changed in this pass that state the same fact
                List<HeldMemory> near = new ArrayList<>();
                // Touched memories are skipped: one already changed in this pass cannot also be
                // refined.
                for (HeldMemory m : shown) {
                    if (!touched.contains(m.id())
                            && FactText.sameFact(profile, m.text(), m.kind(), add.text(), add.kind())) {
                        near.add(m);
                    }
                }
                // more than one match: no single memory to refine
                if (near.size() > 1) {
                    decisions.add(Decision.refuse(proposed, fired, ReasonCode.DUPLICATE,
                        "repeats " + near.size() + " held memories"));
                    continue;
                }
                // With exactly one match, the add is an update only if it is richer and may
                // refine. In FACTS mode a protected match is therefore always refused, because the
                // user-refinement route applies only in EXCHANGE mode.
                if (near.size() == 1) {
                    HeldMemory m = near.get(0);
                    boolean mayRefine = !isProtected(profile, m)
                        || (mode == CurateProfile.Mode.EXCHANGE
                            && userRefinement(profile, exchange, m, add.text()));
                    if (FactText.richer(profile, add.text(), m.text()) && mayRefine) {
                        op = op.asUpdateOf(m.id());
                        fired.add(ReasonCode.MORE_PRECISE);
                    } else {
                        decisions.add(Decision.refuse(
                            proposed, fired, ReasonCode.DUPLICATE, "repeats held memory [" + m.id() + "]"));
                        continue;
                    }
                }
            }
            // An ADD reaching here is accepted. It needs no id and marks nothing touched, but its
            // text joins the sets later adds are checked against.
            if (op.type() == CurateOp.Type.ADD) {
                texts.add(FactText.norm(op.text()));
                addsAccepted.add(op);
                decisions.add(Decision.accept(proposed, op, fired));
                continue;
            }
            // From here the op is an UPDATE or a DELETE, either proposed as one or converted
            // above. Its id must name a memory from the shown list.
            HeldMemory held = op.id() == null ? null : byId.get(op.id());
            if (held == null) {
                decisions.add(Decision.refuse(proposed, fired, ReasonCode.NOT_SHOWN,
                    "not a memory of this scope that was shown"));
                continue;
            }
            if (touched.contains(held.id())) {
                decisions.add(Decision.refuse(proposed, fired, ReasonCode.ID_ALREADY_CHANGED,
                    "more than one change to the same memory"));
                continue;
            }
            // in an exchange, a pinned memory changes only when the user
            // corrected it, or refined it with words the user typed
            if (mode == CurateProfile.Mode.EXCHANGE && isPinned(profile, held)
                    && !explicitCorrection(profile, exchange, held)
                    && (op.type() == CurateOp.Type.DELETE
                        || !userRefinement(profile, exchange, held, op.text()))) {
                decisions.add(Decision.refuse(proposed, fired, ReasonCode.PINNED_PROTECTED,
                    "pinned memory [" + held.id() + "] changes only when the user states, in this exchange, that it changed"));
                continue;
            }
            // Compares exact strings, so a change of case alone still counts as a change.
            if (op.type() == CurateOp.Type.UPDATE
                    && op.text().equals(held.text()) && op.kind().equals(held.kind())) {
                decisions.add(Decision.refuse(proposed, fired, ReasonCode.DUPLICATE, "the update changes nothing"));
                continue;
            }
            // Only ops that reach this point mark the id, so a refused change does not block a
            // later op on the same memory.
            touched.add(held.id());
            // a merge stands for its result: later inputs dedup against what this id now holds
            if (op.type() == CurateOp.Type.UPDATE) {
                // A DELETE does not remove the held text from texts, so a later ADD restating a
                // deleted memory's text in the same pass is still refused as a duplicate.
                texts.add(FactText.norm(op.text()));
            }
            decisions.add(Decision.accept(proposed, op, fired));
        }
        // Returns an unmodifiable copy of the decisions.
        return new Result(List.copyOf(decisions));
    }

    private static boolean outOfBounds(CurateProfile profile, String t) {
        // Both bounds are inclusive. With minText 3, "ab" is refused and "abc" is kept.
        return t.length() < profile.minText() || t.length() > profile.maxText();
    }

    /**
     * The id of the one shown memory this ADD corrects, or null. The text must
     * read as a change; a candidate is untouched, worded differently, not owned
     * by consolidation, shares an entity when the text names any, and shares at
     * least two subject words. No match or more than one match gives null.
     * Protected memories are left out when {@code excludeProtected} is set.
     */
    static String supersedes(CurateProfile profile, List<HeldMemory> shown, String text,
                             Set<String> touched, boolean excludeProtected) {
        // Text that does not read as a change never supersedes anything, whatever it overlaps.
        if (!FactText.hasChange(profile, text)) {
            return null;
        }
        Set<String> words = FactText.subject(profile, text);
        // When the text names no entity, the entity condition is waived for every candidate.
        Set<String> named = FactText.entities(profile, text);
        String n = FactText.norm(text);
        String hit = null;
        int hits = 0;
        // A memory with the same normalised text is excluded here, because it is a duplicate
        // rather than a correction. If two memories each share two subject words, hits is 2 and
        // the result is null, so the ADD goes on to the duplicate checks.
        for (HeldMemory m : shown) {
            if (!touched.contains(m.id())
                    && !FactText.norm(m.text()).equals(n)
                    && (!excludeProtected || !isProtected(profile, m))
                    && !Consolidator.owned(profile, m)
                    && (named.isEmpty() || FactText.overlap(named, FactText.entities(profile, m.text())) != 0)
                    && FactText.overlap(FactText.subject(profile, m.text()), words) >= 2) {
                hit = m.id();
                hits++;
            }
        }
        return hits == 1 ? hit : null;
    }

    /** Pinned: the pinned flag, or a kind the profile pins. */
    public static boolean isPinned(CurateProfile profile, HeldMemory m) {
        // Either condition alone is enough. A kind the profile pins makes every memory of that
        // kind pinned.
        return m.pinned() || profile.pinnedKinds().contains(m.kind());
    }

    /** Protected: pinned, or from a source the profile protects. */
    public static boolean isProtected(CurateProfile profile, HeldMemory m) {
        // A memory with a null source is protected only if it is pinned.
        return isPinned(profile, m)
            || (m.source() != null && profile.protectedSources().contains(m.source()));
    }

    /**
     * Whether this change to a held memory was asked for here: it must keep
     * what the memory says, add something, and every word it adds must be a
     * word the user typed.
     */
    public static boolean userRefinement(CurateProfile profile, Exchange exchange, HeldMemory held, String text) {
        // Without a user message there is nothing to compare against, so no change counts as asked
        // for.
        if (exchange == null || exchange.user().isBlank() || text == null) {
            return false;
        }
        Set<String> next = FactText.factTokens(profile, text);
        Set<String> was = FactText.factTokens(profile, held.text());
        // Example: the held memory reads "likes tea", the new text reads "likes green tea", and
        // the user typed "green", so the result is true. A new text that equals the old one adds
        // nothing and gives false.
        if (!next.containsAll(was)) {
            return false; // a refinement may nuance, never take away
        }
        Set<String> added = new HashSet<>(next);
        added.removeAll(was);
        return !added.isEmpty() && FactText.factTokens(profile, exchange.user()).containsAll(added);
    }

    /**
     * Whether the user's words correct what this memory says: a change word
     * or a negation over the same subject.
     */
    public static boolean explicitCorrection(CurateProfile profile, Exchange exchange, HeldMemory held) {
        // A blank or missing user message can never correct anything.
        if (exchange == null || exchange.user().isBlank()) {
            return false;
        }
        String said = exchange.user();
        // A change or negation word alone is not enough. The user's words must also share at least
        // one subject word with the memory. The op's new text is not looked at here.
        if (!FactText.hasChange(profile, said) && !FactText.hasNegation(profile, said)) {
            return false;
        }
        return FactText.overlap(FactText.subject(profile, said), FactText.subject(profile, held.text())) >= 1;
    }
}
