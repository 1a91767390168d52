/*
 * Turns a proposer's reply or an imported document into proposed facts and observations, with
 * counts of everything refused. Both entry points pass each fact through fact() and each
 * observation through observation(), and both add to one insertion-ordered map keyed by reason.
 * fromReply first parses the reply and maps each item's 1-based doc number to the batch entry it
 * names. fromDocument attributes everything to the document's own date and effective id and never
 * reports the result as malformed.
 */
package io.pelralix.memory.learn;

import io.pelralix.memory.curate.CurateOp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A proposer's reply or an imported document, read into proposed facts and
 * observations under the same rules. Every fact is scanned for privacy and
 * every observation field is filtered; what is refused is counted by reason.
 */
public final class Extraction {

    private Extraction() {}

    /** One proposed fact, carrying the date and id of the document it was read from. */
    public record Proposal(String text, String kind, String date, String doc) {
        public CurateOp asOp() {
            return CurateOp.add(text, kind);
        }
    }

    /** Everything one batch or document yields, with what was refused and why. */
    public record Result(List<Proposal> facts, List<Observation> observations,
                         Map<String, Integer> refused, boolean malformed) {}

    /**
     * A proposer's reply, parsed and filtered. Facts are taken in order up to
     * the per-batch cap; observations must name a document of the batch.
     */
    public static Result fromReply(LearnProfile learn, PrivacyFilter privacy, List<LearnPrompts.Shown> batch, String reply) {
        // Items the parser could not read are counted under "malformed" together with blank facts.
        ReplyParser.Reply parsed = ReplyParser.parse(reply);
        Map<String, Integer> refused = new LinkedHashMap<>();
        if (parsed.ignored() > 0) {
            refused.merge("malformed", parsed.ignored(), Integer::sum);
        }
        List<Proposal> facts = new ArrayList<>();
        for (ReplyParser.Fact f : parsed.facts()) {
            // Doc numbers are 1-based. With a batch of 3, doc 0 or 4 gives null. Such a fact is
            // still kept, just with a null date and doc, unlike an observation.
            LearnPrompts.Shown d = f.doc() >= 1 && f.doc() <= batch.size() ? batch.get(f.doc() - 1) : null;
            // The cap is checked before the privacy scan and only accepted facts fill it. With a
            // cap of 5, once five facts are kept, every later fact counts as "cap", even one that
            // privacy would have refused.
            if (facts.size() >= learn.maxFactsPerBatch()) {
                refused.merge("cap", 1, Integer::sum);
                continue;
            }
            Proposal p = fact(privacy, f.text(), f.kind(), d == null ? null : d.date(), d == null ? null : d.id(), refused);
            if (p != null) facts.add(p);
        }
        List<Observation> obs = new ArrayList<>();
        for (ReplyParser.Raw r : parsed.observations()) {
            // An observation must name a document of the batch; otherwise it is counted as
            // "unattributed" and dropped.
            LearnPrompts.Shown d = r.doc() >= 1 && r.doc() <= batch.size() ? batch.get(r.doc() - 1) : null;
            if (d == null) {
                refused.merge("unattributed", 1, Integer::sum);
                continue;
            }
            Observation o = observation(learn, privacy, r.raw(), d.date(), d.id(), refused);
            if (o != null) obs.add(o);
        }
        // The refused map is handed over as built, not copied.
        return new Result(List.copyOf(facts), List.copyOf(obs), refused, parsed.malformed());
    }

    /** The same reading for the facts and observations a document brings with it. */
    public static Result fromDocument(LearnProfile learn, PrivacyFilter privacy, LearnDocument doc) {
        Map<String, Integer> refused = new LinkedHashMap<>();
        List<Proposal> facts = new ArrayList<>();
        for (CurateOp f : doc.facts()) {
            // Every fact and observation takes the document's date and effective id, so an id is
            // derived from its content when none was brought.
            Proposal p = fact(privacy, f.text(), f.kind(), doc.date(), doc.effectiveId(), refused);
            if (p != null) facts.add(p);
        }
        List<Observation> obs = new ArrayList<>();
        for (Map<String, Object> raw : doc.observations()) {
            Observation o = observation(learn, privacy, raw, doc.date(), doc.effectiveId(), refused);
            if (o != null) obs.add(o);
        }
        return new Result(List.copyOf(facts), List.copyOf(obs), refused, false);
    }

    /** A proposed fact that survives the privacy scan, or null, with the reason recorded. */
    private static Proposal fact(PrivacyFilter privacy, String text, String kind, String date, String doc, Map<String, Integer> refused) {
        if (text == null || text.isBlank()) {
            refused.merge("malformed", 1, Integer::sum);
            return null;
        }
        // Whitespace is collapsed before the scan, so the scanned text is exactly the text kept.
        String t = text.replaceAll("\\s+", " ").trim();
        PrivacyFilter.Verdict v = privacy.check(t);
        if (!v.ok()) {
            // One refused fact adds a count for each reason, so the privacy counts can sum to more
            // than the number of facts refused.
            for (String reason : v.reasons()) refused.merge("privacy:" + reason, 1, Integer::sum);
            return null;
        }
        return new Proposal(t, kind, date, doc);
    }

    /** A read observation, with every refused field counted rather than hidden. */
    private static Observation observation(LearnProfile learn, PrivacyFilter privacy, Map<?, ?> raw, String date, String doc, Map<String, Integer> refused) {
        List<String> dropped = new ArrayList<>();
        // A missing date is passed as an empty string. The reasons for dropped fields come back
        // through the list and are counted, and the observation itself may be null.
        Observation o = Observation.read(learn, raw, date == null ? "" : date, doc, privacy, dropped);
        for (String d : dropped) refused.merge(d, 1, Integer::sum);
        return o;
    }
}
