/*
 * Compares the rollup memories rendered for one scope with the memories already held, and returns
 * the ADD, UPDATE and DELETE operations that bring the store in line. Held memories whose topic
 * starts with learn: are matched to rendered ones by topic, and topics no longer rendered or extra
 * copies of a topic are deleted. Untopiced memories from the profile's own source are then deleted
 * as FOLDED when covered finds that a rendered rollup already holds them. Pinned memories are
 * skipped in every pass.
 */
package io.pelralix.memory.learn;

import io.pelralix.memory.curate.CurateOp;
import io.pelralix.memory.curate.HeldMemory;
import io.pelralix.memory.curate.ReasonCode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Builds the mutation plan for one scope: what the rollups rendered from the
 *  ledger say versus what the store holds. Every change carries a typed reason;
 *  protected memories are never touched and memories that are already current
 *  produce no change. */
public final class RollupPlan {

    private RollupPlan() {}

    /**
     * One planned change: id is null for an ADD, text and kind are null for a DELETE, and why
     * carries the rule name, the stale or duplicate tag, or the reason returned by covered.
     */
    public record Op(
        CurateOp.Type op,
        @org.jspecify.annotations.Nullable String id,
        @org.jspecify.annotations.Nullable String text,
        @org.jspecify.annotations.Nullable String kind,
        @org.jspecify.annotations.Nullable String topic,
        ReasonCode code,
        String why) {
    }

    /**
     * Operations come out in a fixed order: adds and updates in the order of result.memories(),
     * then stale deletes, then duplicate deletes, then FOLDED deletes in held order.
     */
    public static List<Op> ops(
        LearnProfile profile,
        Rollups.Result result,
        List<HeldMemory> held,
        Predicate<HeldMemory> pinned
    ) {
        List<Op> ops = new ArrayList<>();
        // putIfAbsent keeps the first held memory of each topic, in held order, as the one that
        // rendered memories are matched against.
        Map<String, HeldMemory> byTopic = new LinkedHashMap<>();
        for (HeldMemory m : held) {
            if (m.topic() != null && m.topic().startsWith("learn:") && !pinned.test(m)) {
                byTopic.putIfAbsent(m.topic(), m);
            }
        }
        // Every held rollup that is not the first one for its topic is a
        // duplicate: the plan collapses them back to one.
        List<HeldMemory> stale = new ArrayList<>();
        for (HeldMemory m : held) {
            // The identity check leaves out exactly the memory kept in byTopic, so each topic
            // keeps one copy.
            if (m.topic() != null
                && m.topic().startsWith("learn:")
                && !pinned.test(m)
                && byTopic.get(m.topic()) != m) {
                stale.add(m);
            }
        }
        for (Rollups.Memory rolled : result.memories()) {
            // Removing the match leaves in byTopic only held topics with no rendered counterpart.
            // A pinned rollup never entered byTopic, so a rendered memory for its topic is planned
            // as an ADD.
            HeldMemory h = byTopic.remove(rolled.topic());
            if (h == null) {
                ops.add(new Op(CurateOp.Type.ADD, null, rolled.text(), rolled.kind(), rolled.topic(), ReasonCode.ROLLUP, "rule:" + rolled.rule()));
            } else if (!h.text().equals(rolled.text()) || !h.kind().equals(rolled.kind())) {
                ops.add(new Op(CurateOp.Type.UPDATE, h.id(), rolled.text(), rolled.kind(), rolled.topic(), ReasonCode.ROLLUP, "rule:" + rolled.rule()));
            }
        }
        for (HeldMemory h : byTopic.values()) {
            ops.add(new Op(CurateOp.Type.DELETE, h.id(), null, null, h.topic(), ReasonCode.ROLLUP, "stale"));
        }
        for (HeldMemory h : stale) {
            ops.add(new Op(CurateOp.Type.DELETE, h.id(), null, null, h.topic(), ReasonCode.ROLLUP, "duplicate"));
        }
        for (HeldMemory h : held) {
            if (h.topic() == null && !pinned.test(h) && profile.source().equals(h.source())) {
                String why = covered(profile, result, h.text(), h.kind());
                if (why != null) {
                    ops.add(new Op(CurateOp.Type.DELETE, h.id(), null, null, null, ReasonCode.FOLDED, why));
                }
            }
        }
        return ops;
    }

    /**
     * Returns the first reason found, checked in this order: base or entity names (fold kinds
     * only), then the profile's covered rules, then attribute and list rules; null means not
     * covered. Hyphens in names become spaces before matching, so a-b is sought as a b.
     */
    public static @org.jspecify.annotations.Nullable String covered(LearnProfile profile, Rollups.Result result, @org.jspecify.annotations.Nullable String text, String kind) {
        if (result.memories().isEmpty() || text == null) {
            return null;
        }
        if (profile.foldKinds().contains(kind)) {
            for (Rollups.Base base : result.bases().values()) {
                for (String n : base.names()) {
                    if (Rollups.mentions(text, n.replace('-', ' '))) {
                        return "base";
                    }
                }
            }
            for (String e : result.entities()) {
                if (Rollups.mentions(text, e.replace('-', ' '))) {
                    return "entity";
                }
            }
        }
        // A covered rule applies only when its topic was rendered; an empty kinds list accepts any
        // kind, a pattern must match somewhere in the text, and an unless pattern, if set, must
        // not match.
        for (LearnProfile.Covered cv : profile.covered()) {
            if (!result.has(cv.topic())) {
                continue;
            }
            if (!cv.kinds().isEmpty() && !cv.kinds().contains(kind)) {
                continue;
            }
            if (cv.pattern() != null && !cv.pattern().matcher(text).find()) {
                continue;
            }
            if (cv.unless() != null && cv.unless().matcher(text).find()) {
                continue;
            }
            return "covered:" + cv.topic();
        }
        String said = result.said();
        for (LearnProfile.Rule rule : profile.rules()) {
            if (rule instanceof LearnProfile.AttributeRule ar && result.has(ar.topic())) {
                // named maps a name to the topic it was counted under; the text counts when it
                // mentions such a name for this rule's topic and also matches the rule's covers
                // pattern.
                for (Map.Entry<String, String> e : result.named().entrySet()) {
                    if (e.getValue().equals(ar.topic())
                        && Rollups.mentions(text, e.getKey().replace('-', ' '))
                        && ar.covers() != null
                        && ar.covers().matcher(text).find()) {
                        return "counted:" + ar.topic();
                    }
                }

                if (ar.join() != null && sharesMembership(profile, ar, result, text, said)) {
                    return "counted:" + ar.topic();
                }
            }
            // List rules apply only to fold kinds and need no pattern: mentioning a name counted
            // under the list's topic is enough.
            if (rule instanceof LearnProfile.ListRule lr && result.has(lr.topic()) && profile.foldKinds().contains(kind)) {
                for (Map.Entry<String, String> e : result.named().entrySet()) {
                    if (e.getValue().equals(lr.topic()) && Rollups.mentions(text, e.getKey().replace('-', ' '))) {
                        return "counted:" + lr.topic();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scans the ledger for observations of the join's type and returns true as soon as one of
     * their text fields, other than the join field itself, has a value mentioned both in said and
     * in the text.
     */
    private static boolean sharesMembership(
        LearnProfile profile,
        LearnProfile.AttributeRule ar,
        Rollups.Result result,
        String text,
        String said
    ) {
        LearnProfile.ObservationType membership = profile.observations().get(ar.join().observation());
        for (Observation o : result.ledger()) {
            if (!o.type().equals(membership.name())) {
                continue;
            }
            for (LearnProfile.Field f : membership.fields().values()) {
                if (f.type() != LearnProfile.FieldType.TEXT || f.name().equals(ar.join().on())) {
                    continue;
                }
                String v = o.text(f.name());
                if (v != null && Rollups.mentions(said, v) && Rollups.mentions(text, v)) {
                    return true;
                }
            }
        }
        return false;
    }
}
