/*
 * Turns what a facts pass would file, together with the held memories, into one list of operations
 * with a decision for each. prepare cleans each proposed add for kind, trivia, length and kind
 * filing. It also drops adds whose evidence fingerprint a held memory already carries, merges
 * same-fact candidates and judges whether the held state needs tidying. byRules then runs tidy,
 * which strikes trivia, refiles kinds, deletes held duplicates and decides candidates against held
 * memories and the fact cap. withReply instead parses a model's operations, re-checks each one,
 * folds covered candidates into them and sends the rest through the same tidy with the accepted
 * operations kept first. Evidence fingerprints ride on candidates and planned operations so the
 * Outcome can say which evidence backs each add or update.
 */
package io.pelralix.memory.curate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tidies what the facts pass would file, and what is already held, into an
 * operation set: a repeat becomes a rewrite of the held memory or nothing at
 * all, a fact held under the wrong kind is refiled, trivia is struck from the
 * wording or forgotten. The rules can decide alone; a model's reply may
 * propose operations instead, and every one of them is re-checked against the
 * same rules before it is planned.
 */
public final class Consolidator {

  /**
   * Static methods only; there are no instances.
   */
  private Consolidator() {
  }

  /**
   * Consolidation inputs.
   *
   * @param thisMonth year-and-month of the session that produced the evidence
   * @param older     whether the evidence predates what is held
   */
  public record Options(String thisMonth, boolean older) {
  }

  /**
   * One cleaned add: the tidied text, the kind it would be filed under, where
   * it came from, its reason codes, and every evidence fingerprint folded in.
   */
  record Candidate(String text, String kind, CurateOp origin, List<ReasonCode> codes,
                   Set<String> evidence) {

    /**
     * Copies the evidence into an insertion-ordered, unmodifiable set, so later changes to the
     * caller's set do not show here and plus must build a new candidate.
     */
    Candidate {
      evidence = Collections.unmodifiableSet(new LinkedHashSet<>(evidence));
    }

    /**
     * Starts a candidate with no evidence; prepare and the model path attach fingerprints
     * afterwards through plus.
     */
    Candidate(String text, String kind, CurateOp origin, List<ReasonCode> codes) {
      this(text, kind, origin, codes, Set.of());
    }

    /**
     * Returns a candidate whose evidence is the union of both sets, in first-seen order; with
     * nothing to add it returns this same instance.
     */
    Candidate plus(Set<String> more) {
      if (more.isEmpty()) {
        return this;
      }
      var all = new LinkedHashSet<>(evidence);
      all.addAll(more);
      return new Candidate(text, kind, origin, codes, all);
    }
  }

  /**
   * The model-free stage's output: what survived cleaning, and what did not.
   *
   * @param messy whether the held, unowned, unprotected state has work the
   *              rules would do: trivia, a fact under the wrong kind, or two
   *              memories saying the same fact
   */
  public record Plan(List<Candidate> candidates, List<Decision> dropped, boolean messy) {

    /** Whether there are candidates or held work for a model to look at. */
    public boolean worthAModel() {
      // True with at least one candidate, or with no candidates when two unprotected held memories
      // state the same fact or one is trivia or misfiled.
      return !candidates.isEmpty() || messy;
    }

    /**
     * The candidate wordings, in model numbering.
     *
     * @return the candidates' texts, in candidate order
     */
    public List<String> candidateTexts() {
      // Position i here is candidate i+1 in a model's numbering, which from and fromEvidence read
      // back as 1-based indexes.
      var out = new ArrayList<String>();
      for (var c : candidates) {
        out.add(c.text());
      }
      return out;
    }

    /**
     * The candidate kinds, in model numbering.
     *
     * @return the kinds, parallel to {@link #candidateTexts()}
     */
    public List<String> candidateKinds() {
      var out = new ArrayList<String>();
      for (var c : candidates) {
        out.add(c.kind());
      }
      return out;
    }
  }

  /**
   * The pass's result: the planned operations and the reasoned decisions behind it.
   *
   * @param via where it came from: {@code rules}, or {@code model} when a
   *            model's reply was used
   * @param evidence evidence fingerprints corroborating an ADD/UPDATE in this batch
   */
  public record Outcome(List<CurateOp> ops, List<Decision> decisions, String via,
                        Map<CurateOp, Set<String>> evidence) {
    /**
     * A null map becomes empty and any other is copied immutably, so evidenceOf always has a map
     * and later changes to the caller's map do not show through; Map.copyOf rejects null keys and
     * values.
     */
    public Outcome {
      evidence = evidence == null ? Map.of() : Map.copyOf(evidence);
    }

    /** An outcome with no corroborating evidence. */
    public Outcome(List<CurateOp> ops, List<Decision> decisions, String via) {
      this(ops, decisions, via, Map.of());
    }

    /**
     * Evidence corroborating an operation: the fingerprints of candidates
     * folded into it by the cleaner, the merger or a model's {@code from}.
     * Empty for a null or unknown operation.
     */
    public Set<String> evidenceOf(CurateOp op) {
      // Looked up by the operation as equals sees it; outcome never records deletes, so a delete
      // always yields an empty set.
      return op == null ? Set.of() : evidence.getOrDefault(op, Set.of());
    }
  }

  /** One planned operation with its decision, and the evidence behind it. */
  private record Planned(CurateOp op, Decision decision, Set<String> evidence) {

    /**
     * Starts with a mutable empty set, because tidy and withReply add fingerprints to a planned
     * operation's set in place after it is created, as with a model merge that later covers a
     * candidate.
     */
    Planned(CurateOp op, Decision decision) {
      this(op, decision, new LinkedHashSet<>());
    }
  }

  /**
   * The model-free stage: clean, then merge the duplicate adds the cleaner
   * produced, and judge whether the held state is messy.
   *
   * @param profile   the swapped policy
   * @param held      the current held state
   * @param proposals what the facts pass would file
   * @param opts      the consolidation's options
   * @return the surviving candidates, the dropped decisions, and the messy
   *         judgement
   */
  public static Plan prepare(CurateProfile profile, List<HeldMemory> held, List<CurateOp> proposals,
                             Options opts) {
    // Maps each fingerprint a held memory carries to the first memory holding it; putIfAbsent
    // keeps the earliest held id when two memories share a fingerprint.
    var dropped = new ArrayList<Decision>();
    var cleaned = new ArrayList<Candidate>();
    var reflected = new HashMap<String, String>();
    for (var m : held) {
      for (var f : m.evidence()) {
        reflected.putIfAbsent(f, m.id());
      }
    }
    for (var p : proposals) {
      // Only adds with text are checked against held evidence; anything else falls to clean, which
      // refuses it with its own reason.
      if (p.type() == CurateOp.Type.ADD && p.text() != null) {
        var already = reflected.get(Evidence.of(p));
        if (already != null) {
          dropped.add(Decision.refuse(p, List.of(), ReasonCode.DUPLICATE,
              "already reflected in held memory [" + already + "]: an earlier pass read this same fact"));
          continue;
        }
      }
      // The fingerprint attached is computed from the original proposal, in the same way as the
      // check above, not from the cleaned text or kind.
      var c = clean(profile, p, opts, dropped);
      if (c != null) {
        cleaned.add(c.plus(Set.of(Evidence.of(p))));
      }
    }
    // Merging runs on cleaned text, so two proposals that differ only in stripped trivia or kind
    // filing can meet as the same fact here.
    var cands = merge(profile, cleaned, dropped);

    // Memories under an owned topic prefix are left out of the messy check, both as subjects and
    // as twins.
    var mine = new ArrayList<HeldMemory>();
    for (var m : held) {
      if (!owned(profile, m)) {
        mine.add(m);
      }
    }
    var messy = false;
    // Stops at the first finding, since messy is only yes or no. The inner loop compares against
    // every other unowned memory, protected ones included, so an unprotected memory repeating a
    // protected one counts.
    for (var i = 0; i < mine.size() && !messy; i++) {
      var m = mine.get(i);
      if (Reconciler.isProtected(profile, m)) {
        continue;
      }
      if (FactText.isTrivia(profile, m.text())
          || !KindRules.heldKind(profile, m.text(), m.kind()).equals(m.kind())) {
        messy = true;
      }
      for (var j = 0; j < mine.size() && !messy; j++) {
        var o = mine.get(j);
        if (j != i && FactText.sameFact(profile, o.text(), o.kind(), m.text(), m.kind())) {
          messy = true;
        }
      }
    }
    // The copies freeze the lists, so the Plan cannot change through cands or dropped afterwards.
    return new Plan(List.copyOf(cands), List.copyOf(dropped), messy);
  }

  /**
   * Enforce the boundary on one proposed add: kind, trivia, length, and the
   * kind's own filing rules (a kind may refile what it is asked to store).
   *
   * @param profile the swapped policy
   * @param p       one proposed operation — only adds pass
   * @param opts    the consolidation's options
   * @param dropped sink for the refusal when the add does not clean
   * @return the cleaned candidate, or null when it was refused
   */
  static Candidate clean(CurateProfile profile, CurateOp p, Options opts, List<Decision> dropped) {
    // Each refusal cites the original proposal and goes to dropped, so every discarded proposal
    // ends with exactly one reason code.
    if (p.type() != CurateOp.Type.ADD) {
      dropped.add(Decision.refuse(p, List.of(), ReasonCode.NOT_SHOWN,
          "a facts pass reads adds only; updates and deletes are decided by the rules"));
      return null;
    }
    if (!profile.isKind(p.kind())) {
      dropped.add(Decision.refuse(p, List.of(), ReasonCode.UNKNOWN_KIND,
          "unknown kind [" + p.kind() + "]"));
      return null;
    }
    // A null text is refused as a length failure, with no message, before stripTrivia could
    // receive it.
    if (p.text() == null) {
      dropped.add(Decision.refuse(p, List.of(), ReasonCode.TEXT_LENGTH, null));
      return null;
    }
    // codes gathers non-fatal notes, trivia stripped and kind refiled, and is passed into later
    // refusals, so a refused add still shows what cleaning had already done.
    var codes = new ArrayList<ReasonCode>();
    var text = FactText.stripTrivia(profile, p.text());
    // A null result from stripTrivia means nothing but trivia was found, so the whole add is
    // refused.
    if (text == null) {
      dropped.add(Decision.refuse(p, codes, ReasonCode.TRIVIA, null));
      return null;
    }
    // The original is trimmed and its whitespace runs collapsed to one space before comparing, so
    // a stripped text that differs only in spacing adds no TRIVIA_STRIPPED code.
    if (!text.equals(p.text().trim().replaceAll("\\s+", " "))) {
      codes.add(ReasonCode.TRIVIA_STRIPPED);
    }
    // Bounds are inclusive and measured on the stripped text before tidyText runs: with minText
    // 10, a 10-character text passes and a 9-character one is refused.
    if (text.length() < profile.minText() || text.length() > profile.maxText()) {
      dropped.add(Decision.refuse(p, codes, ReasonCode.TEXT_LENGTH, null));
      return null;
    }
    // factsKind may keep the kind, give another, or return null to refuse the fact; the session's
    // month is handed on to it.
    var kind = KindRules.factsKind(profile, text, p.kind(), opts.thisMonth());
    if (kind == null) {
      dropped.add(Decision.refuse(p, codes, ReasonCode.DROPPED_KIND,
          "the profile does not store [" + p.kind() + "] facts like this"));
      return null;
    }
    if (!kind.equals(p.kind())) {
      codes.add(ReasonCode.KIND_REFILED);
    }
    // origin stays the unmodified proposal, so later decisions cite what was proposed; the codes
    // are frozen.
    return new Candidate(FactText.tidyText(text), kind, p, List.copyOf(codes));
  }

  /**
   * Merge candidates that are the same fact, keeping the richer wording. The
   * merged-away candidates are recorded as refusals, and their evidence rides
   * the survivor.
   *
   * @param profile  the swapped policy
   * @param cands    the cleaned candidates
   * @param dropped  sink for the merged-away candidates
   * @return the surviving candidates in their original order
   */
  static List<Candidate> merge(CurateProfile profile, List<Candidate> cands, List<Decision> dropped) {
    // Each candidate is compared only with survivors and the first match wins, so each same-fact
    // group keeps the position of its first member. Example: A, B, A' with A' richer than A gives
    // [A', B], with A recorded as merged into A'.
    var out = new ArrayList<Candidate>();
    for (var c : cands) {
      var i = -1;
      for (var k = 0; k < out.size(); k++) {
        if (FactText.sameFact(profile, out.get(k).text(), out.get(k).kind(), c.text(), c.kind())) {
          i = k;
          break;
        }
      }
      if (i < 0) {
        out.add(c);
      } else if (FactText.richer(profile, c.text(), out.get(i).text())) {
        var lost = out.get(i);
        dropped.add(Decision.refuse(lost.origin(), lost.codes(), ReasonCode.MERGED,
            "merged into: " + c.text()));
        // The winner takes the loser's evidence, so no fingerprint is lost whichever wording
        // survives.
        out.set(i, c.plus(lost.evidence()));
      } else {
        // When neither wording is richer, the earlier survivor is kept, so ties favour input
        // order.
        dropped.add(Decision.refuse(c.origin(), c.codes(), ReasonCode.MERGED,
            "merged into: " + out.get(i).text()));
        out.set(i, out.get(i).plus(c.evidence()));
      }
    }
    return out;
  }

  /**
   * The rules' plan on their own.
   *
   * @param profile  the swapped policy
   * @param held     the current held state
   * @param plan     the model-free stage's output
   * @param opts     the consolidation's options
   * @return the finished outcome, rules only
   */
  public static Outcome byRules(CurateProfile profile, List<HeldMemory> held, Plan plan, Options opts) {
    // Nothing is claimed: the rules decide everything from the held state and the plan's
    // candidates.
    var planned = tidy(profile, held, plan.candidates(), List.of(), opts);
    return outcome(plan.dropped(), List.of(), planned, "rules");
  }

  /**
   * Decisions come in order: earlier drops, then model refusals, then one per planned entry.
   * Operations include only entries with an op, since refusals are planned with a null op.
   */
  private static Outcome outcome(List<Decision> before, List<Decision> modelRefused,
                                 List<Planned> planned, String via) {
    var ops = new ArrayList<CurateOp>();
    var decisions = new ArrayList<Decision>(before);
    var evidence = new HashMap<CurateOp, Set<String>>();
    decisions.addAll(modelRefused);
    for (var p : planned) {
      if (p.op() != null) {
        ops.add(p.op());
        // Deletes and evidence-free entries get no map entry; if equal operations appear twice,
        // their sets are unioned rather than overwritten.
        if (!p.evidence().isEmpty() && p.op().type() != CurateOp.Type.DELETE) {
          evidence.merge(p.op(), new LinkedHashSet<>(p.evidence()), Consolidator::union);
        }
      }
      decisions.add(p.decision());
    }
    return new Outcome(List.copyOf(ops), List.copyOf(decisions), via, evidence);
  }

  /**
   * The rules' tidy stage: the claimed operations stand, then held trivia,
   * misfiled kinds and duplicates are tidied, then the candidates are decided
   * against the held state and the cap.
   *
   * @param profile    the swapped policy
   * @param held       the current held state
   * @param candidates the cleaned candidates
   * @param claimed    operations already planned, kept first
   * @param opts       the consolidation's options
   * @return the claimed operations, the tidies, then the candidate decisions
   */
  static List<Planned> tidy(CurateProfile profile, List<HeldMemory> held,
                            List<Candidate> candidates, List<Planned> claimed, Options opts) {
    // touched holds ids that already have a non-add operation, so the tidies never stack a second
    // change on them; gone holds ids planned for deletion, so later steps neither compare against
    // nor count them.
    var ops = new ArrayList<Planned>(claimed);
    var touched = new HashSet<String>();
    var gone = new HashSet<String>();
    for (var c : claimed) {
      if (c.op().type() != CurateOp.Type.ADD) {
        touched.add(c.op().id());
      }
      if (c.op().type() == CurateOp.Type.DELETE) {
        gone.add(c.op().id());
      }
    }
    // now holds each id's text and kind as they will be after planned updates, so duplicate and
    // candidate checks compare against the future wording, not the stored one.
    var now = new LinkedHashMap<String, String[]>();
    for (var m : held) {
      now.put(m.id(), new String[]{m.text(), m.kind()});
    }
    for (var c : claimed) {
      if (c.op().type() == CurateOp.Type.UPDATE) {
        now.put(c.op().id(), new String[]{c.op().text(), c.op().kind()});
      }
    }

    // 1. Trivia leaves the held shelf: struck from the wording, or forgotten.
    for (var m : held) {
      // Claimed ids are skipped, so a tidy never adds a second operation to a row the model
      // already changed.
      if (Reconciler.isProtected(profile, m) || owned(profile, m) || touched.contains(m.id())) {
        continue;
      }
      if (FactText.isTrivia(profile, m.text())) {
        var keep = FactText.stripTrivia(profile, m.text());
        // When stripping leaves some differing text, the memory is rewritten and its kind
        // re-derived from the kept words. When nothing is left, or stripping changes nothing
        // although the text counts as trivia, it is deleted.
        if (keep != null && !keep.equals(m.text())) {
          var text = FactText.tidyText(keep);
          var kind = KindRules.heldKind(profile, keep, m.kind());
          var op = new CurateOp(CurateOp.Type.UPDATE, m.id(), text, kind, "trivia");
          ops.add(new Planned(op, Decision.accept(null, op, List.of(ReasonCode.TIDY_TRIVIA))));
          now.put(m.id(), new String[]{text, kind});
        } else {
          var op = new CurateOp(CurateOp.Type.DELETE, m.id(), null, null, "trivia");
          ops.add(new Planned(op, Decision.accept(null, op, List.of(ReasonCode.TIDY_TRIVIA))));
          gone.add(m.id());
        }
        touched.add(m.id());
        // A trivia row skips the kind check, because its rewrite already took a kind from the kept
        // text.
        continue;
      }
      // 2. Held memories kept under the wrong kind are refiled to the kind the
      //    rules give their words.
      var k = KindRules.heldKind(profile, m.text(), m.kind());
      if (!k.equals(m.kind())) {
        // The stored text is kept; only the kind changes, and now records the new kind for the
        // duplicate step.
        var op = new CurateOp(CurateOp.Type.UPDATE, m.id(), m.text(), k, "kind");
        ops.add(new Planned(op, Decision.accept(null, op, List.of(ReasonCode.TIDY_KIND))));
        touched.add(m.id());
        now.put(m.id(), new String[]{m.text(), k});
      }
    }

    // 3. Held duplicates are deleted in favour of a protected, richer or
    //    lower-id twin, unless the row already carries a rewrite other than a
    //    kind or trivia tidy; that update stands.
    for (var m : held) {
      // Protected and owned rows are never deleted here, but a protected row can still be the twin
      // that causes another row's deletion.
      if (gone.contains(m.id()) || Reconciler.isProtected(profile, m) || owned(profile, m)) {
        continue;
      }
      var mine = now.get(m.id());
      HeldMemory twin = null;
      for (var o : held) {
        if (gone.contains(o.id()) || o.id().equals(m.id()) || owned(profile, o)) {
          continue;
        }
        var theirs = now.get(o.id());
        // Both sides come from now, so a row just tidied is judged by its new wording.
        if (!FactText.sameFact(profile, theirs[0], theirs[1], mine[0], mine[1])) {
          continue;
        }
        // Tiebreak by string id: for rows a and b with the same fact and neither richer, b finds
        // twin a and is deleted, while a keeps itself. Ids compare as strings, so 10 sorts before
        // 9.
        if (Reconciler.isProtected(profile, o) || FactText.richer(profile, theirs[0], mine[0])
            || (!FactText.richer(profile, mine[0], theirs[0]) && o.id().compareTo(m.id()) < 0)) {
          twin = o;
          break;
        }
      }
      if (twin == null) {
        continue;
      }
      var id = m.id();
      // True only when an update other than a kind or trivia tidy targets this id; at this point
      // that can only be a claimed model update, which then stands instead of the delete.
      var rewritten =
          touched.contains(id)
          && ops.stream()
              .anyMatch(
                  p ->
                      p.op().type() == CurateOp.Type.UPDATE
                          && id.equals(p.op().id())
                          && !"kind".equals(p.op().why())
                          && !"trivia".equals(p.op().why()));
      if (rewritten) {
        continue;
      }
      // Any kind or trivia tidy planned for this row gives way to its delete.
      ops.removeIf(p -> p.op().type() != CurateOp.Type.ADD && id.equals(p.op().id()));
      // The delete replaces the removed tidies, leaving one operation for this id, and names the
      // surviving twin in its why.
      var op = new CurateOp(CurateOp.Type.DELETE, id, null, null, "duplicate of " + twin.id());
      ops.add(new Planned(op, Decision.accept(null, op, List.of(ReasonCode.TIDY_DUPLICATE))));
      touched.add(id);
      gone.add(id);
    }

    // 4. Candidates meet the held shelf: richer repeats become updates, other
    //    repeats are refused, and new facts are added within the room the cap
    //    leaves. Uncapped kinds neither count nor need room.
    var counted = 0;
    // Counts the memories that remain and use the cap: not deleted, not protected, not owned, and
    // of a capped stored kind.
    for (var m : held) {
      if (!gone.contains(m.id())
          && !Reconciler.isProtected(profile, m)
          && !owned(profile, m)
          && !profile.uncappedKinds().contains(m.kind())) {
        counted++;
      }
    }
    // Example: maxFacts 20 with 18 counted rows leaves room 2, so a third new capped add is
    // refused with CAP. Room is zero or negative when held already fills the cap, and every capped
    // add is then refused.
    var room = profile.maxFacts() - counted;
    var added = new ArrayList<Candidate>();
    var addedAs = new ArrayList<Planned>();
    for (var c : candidates) {
      HeldMemory twin = null;
      // The first held match wins, judged on current wordings; protected and owned rows are
      // included, so a candidate repeating them is refused rather than added.
      for (var m : held) {
        var theirs = now.get(m.id());
        if (!gone.contains(m.id())
            && FactText.sameFact(profile, theirs[0], theirs[1], c.text(), c.kind())) {
          twin = m;
          break;
        }
      }
      if (twin != null) {
        var theirs = now.get(twin.id());
        boolean immovable = Reconciler.isProtected(profile, twin) || owned(profile, twin);
        // The twin is replaced only when it is movable, unchanged so far in this pass, and the
        // candidate is richer; otherwise the candidate is refused as a repeat even if richer.
        if (!immovable && !touched.contains(twin.id()) && FactText.richer(profile, c.text(), theirs[0])) {
          // Older evidence may not replace a held wording it does not cover.
          if (opts.older() && !FactText.covers(profile, c.text(), theirs[0])) {
            ops.add(new Planned(null,
                Decision.refuse(c.origin(), c.codes(), ReasonCode.OLDER_EVIDENCE, null)));
            continue;
          }
          // The candidate's kind replaces the held kind, and now is updated, so a later candidate
          // is compared against the new wording.
          var op = new CurateOp(CurateOp.Type.UPDATE, twin.id(), c.text(), c.kind(), "more precise");
          ops.add(new Planned(op, Decision.accept(c.origin(), op, with(c.codes(), ReasonCode.MORE_PRECISE)),
              new LinkedHashSet<>(c.evidence())));
          touched.add(twin.id());
          now.put(twin.id(), new String[]{c.text(), c.kind()});
        } else {
          ops.add(new Planned(null, Decision.refuse(c.origin(), c.codes(), ReasonCode.DUPLICATE,
              immovable ? "repeats protected memory [" + twin.id() + "]" : "repeats held memory [" + twin.id() + "]")));
        }
        continue;
      }
      var same = -1;
      // A repeat of an add already planned in this pass is refused, and its evidence joins that
      // add's set in place.
      for (var k = 0; k < added.size() && same < 0; k++) {
        if (FactText.sameFact(profile, added.get(k).text(), added.get(k).kind(), c.text(), c.kind())) {
          same = k;
        }
      }
      if (same >= 0) {
        addedAs.get(same).evidence().addAll(c.evidence());
        ops.add(new Planned(null,
            Decision.refuse(c.origin(), c.codes(), ReasonCode.DUPLICATE, "repeats another candidate")));
        continue;
      }
      // Uncapped kinds neither need room nor use it.
      var capped = !profile.uncappedKinds().contains(c.kind());
      if (capped && room <= 0) {
        ops.add(new Planned(null,
            Decision.refuse(c.origin(), c.codes(), ReasonCode.CAP, "over the cap of " + profile.maxFacts())));
        continue;
      }
      if (capped) {
        room--;
      }
      added.add(c);
      // New adds carry a null id; only adds that reach this point consume room.
      var op = new CurateOp(CurateOp.Type.ADD, null, c.text(), c.kind(), "new");
      var add = new Planned(op, Decision.accept(c.origin(), op, c.codes()),
          new LinkedHashSet<>(c.evidence()));
      addedAs.add(add);
      ops.add(add);
    }
    return ops;
  }

  /**
   * Merge function for outcome's map: keeps the first set's order and appends the new
   * fingerprints.
   */
  private static Set<String> union(Set<String> a, Set<String> b) {
    var out = new LinkedHashSet<>(a);
    out.addAll(b);
    return out;
  }

  /** A copy of the codes with one more appended. */
  private static List<ReasonCode> with(List<ReasonCode> codes, ReasonCode code) {
    var out = new ArrayList<ReasonCode>(codes);
    out.add(code);
    return out;
  }

  /** Whether a held memory's topic starts with one of the profile's owned prefixes. */
  public static boolean owned(CurateProfile profile, HeldMemory m) {
    // A null topic is never owned; matching is plain startsWith, so a prefix ab owns both ab and
    // abc.
    if (m.topic() == null) {
      return false;
    }
    for (var prefix : profile.ownedTopicPrefixes()) {
      if (m.topic().startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether a wording already says a cleaned candidate: the same fact, or at
   * least 60% of the candidate's fact tokens.
   *
   * @param profile  the swapped policy
   * @param c        the cleaned candidate
   * @param byText   the covering wording
   * @param byKind   its kind
   * @return whether the wording covers the candidate
   */
  static boolean covered(CurateProfile profile, Candidate c, String byText, String byKind) {
    if (FactText.sameFact(profile, c.text(), c.kind(), byText, byKind)) {
      return true;
    }
    // Worked example: with five candidate tokens and an overlap of 3, the ratio is 3/5 = 0.6 and
    // the wording covers the candidate, while 2 gives 0.4 and does not. An empty token set is
    // never covered through overlap.
    var t = FactText.factTokens(profile, c.text());
    var b = FactText.factTokens(profile, byText);
    return !t.isEmpty() && (double) FactText.overlap(t, b) / t.size() >= 0.6;
  }

  // -- The referee: a model's plan, re-checked --

  /**
   * Use a model's reply for the batch, and enforce against it. Its adds,
   * updates, merges and deletes each pass the rules' fact gates, grounding
   * and protection checks; the first 60 entries are read. Candidates its
   * operations cover are merged into them, the rest go through the rules'
   * tidy stage with its accepted operations. A reply with no operations, or
   * with nothing usable while candidates wait, falls back to the rules alone.
   *
   * @param profile  the swapped policy
   * @param held     the current held state
   * @param plan     the model-free stage's output
   * @param reply    the model's raw answer
   * @param opts     the consolidation's options
   * @return the outcome
   */
  public static Outcome withReply(CurateProfile profile, List<HeldMemory> held, Plan plan,
                                  String reply, Options opts) {
    var array = OpParser.firstArray(reply);
    if (array == null) {
      // The rules' outcome is returned with one MALFORMED note appended after their decisions, and
      // via stays rules.
      var rules = byRules(profile, held, plan, opts);
      var ds = new ArrayList<Decision>(rules.decisions());
      ds.add(Decision.refuse(null, List.of(), ReasonCode.MALFORMED,
          "the model's reply held no operations; the rules decided alone"));
      return new Outcome(rules.ops(), List.copyOf(ds), "rules", rules.evidence());
    }
    var cands = plan.candidates();
    // Resolves the model's id references to held memories; a later duplicate id replaces an
    // earlier one.
    var byId = new HashMap<String, HeldMemory>();
    for (var h : held) {
      byId.put(h.id(), h);
    }
    // The first accepted operation on an id wins; later model operations on it are refused with
    // ID_ALREADY_CHANGED.
    var touched = new HashSet<String>();
    // Accepted model adds become candidates, not operations, so they later pass through merge and
    // the rules' tidy like any other add, including the cap.
    var adds = new ArrayList<Candidate>();
    var claimed = new ArrayList<Planned>();
    var refused = new ArrayList<Decision>();
    var read = 0;
    for (var o : array) {
      // Every entry counts, non-map ones included, so at most 60 entries of the array are looked
      // at.
      if (read++ >= 60) {
        break;
      }
      if (!(o instanceof Map<?, ?> m)) {
        continue;
      }
      // Missing or non-string fields give no op or null text and kind, which the switch and
      // modelFact then refuse.
      var op = m.get("op") instanceof String s ? s : "";
      var text = m.get("text") instanceof String s ? s : null;
      var kind = m.get("kind") instanceof String s ? s : null;
      // from turns the model's 1-based candidate numbers into texts for grounding; fromEvidence
      // collects the same candidates' fingerprints.
      var from = from(m.get("from"), cands);
      var fromEvidence = fromEvidence(m.get("from"), cands);
      switch (op) {
        case "add" -> {
          var proposed = new CurateOp(CurateOp.Type.ADD, null, text, kind, "model");
          var c = modelFact(profile, proposed, opts, refused);
          if (c == null) {
            continue;
          }
          // Grounding tries the cited candidates first, then all candidate texts, so an add
          // without from is not refused for that alone.
          if (FactText.grounded(profile, c.text(), from)
              || FactText.grounded(profile, c.text(), plan.candidateTexts())) {
            adds.add(c.plus(fromEvidence));
          } else {
            refused.add(Decision.refuse(proposed, c.codes(), ReasonCode.NOT_GROUNDED, null));
          }
        }
        case "update" -> {
          var id = m.get("id") instanceof String s ? s : null;
          var proposed = new CurateOp(CurateOp.Type.UPDATE, id, text, kind, "model");
          var h = id == null ? null : byId.get(id);
          if (h == null) {
            refused.add(Decision.refuse(proposed, List.of(), ReasonCode.NOT_SHOWN, null));
            continue;
          }
          if (touched.contains(h.id())) {
            refused.add(Decision.refuse(proposed, List.of(), ReasonCode.ID_ALREADY_CHANGED, null));
            continue;
          }
          if (owned(profile, h)) {
            refused.add(Decision.refuse(proposed, List.of(), ReasonCode.PROTECTED, "owned by another process"));
            continue;
          }
          // Cleaning may refile, so c.kind() can differ from the kind the model sent; the
          // protected check below compares that cleaned kind.
          var c = modelFact(profile, proposed, opts, refused);
          if (c == null) {
            continue;
          }
          if (Reconciler.isProtected(profile, h)) {
            // A protected memory may be corrected only when the model says it
            // is contradicted, its source is a protected one, its kind is not
            // pinned, the evidence is not older, and the kind is kept; the new
            // wording must then be grounded in the cited candidates.
            var mayCorrect = Boolean.TRUE.equals(m.get("contradicts"))
                && h.source() != null
                && profile.protectedSources().contains(h.source())
                && !profile.pinnedKinds().contains(h.kind())
                && !opts.older()
                && c.kind().equals(h.kind());
            if (!mayCorrect) {
              refused.add(Decision.refuse(proposed, c.codes(), ReasonCode.PROTECTED,
                  "protected memory [" + h.id() + "]"));
              continue;
            }
            if (!FactText.grounded(profile, c.text(), from)) {
              refused.add(Decision.refuse(proposed, c.codes(), ReasonCode.NOT_GROUNDED, null));
              continue;
            }
          } else {
            // An ordinary update must be grounded in the cited candidates or
            // the held wording it replaces.
            var grounds = new ArrayList<String>(from);
            grounds.add(h.text());
            var backed = FactText.grounded(profile, c.text(), grounds);
            if (!backed) {
              refused.add(Decision.refuse(proposed, c.codes(), ReasonCode.NOT_GROUNDED, null));
              continue;
            }
          }
          // Older evidence may not replace an unprotected wording it does not cover.
          if (opts.older()
              && !Reconciler.isProtected(profile, h)
              && !FactText.covers(profile, c.text(), h.text())) {
            refused.add(Decision.refuse(proposed, c.codes(), ReasonCode.OLDER_EVIDENCE, null));
            continue;
          }
          // An update whose cleaned text and kind equal the held ones is refused, so no empty
          // change is planned.
          if (c.text().equals(h.text()) && c.kind().equals(h.kind())) {
            refused.add(Decision.refuse(proposed, c.codes(), ReasonCode.DUPLICATE, "the update changes nothing"));
            continue;
          }
          // The why consolidated is not kind or trivia, so tidy treats this as a rewrite that
          // stands and never deletes the row as a duplicate.
          var result = new CurateOp(CurateOp.Type.UPDATE, h.id(), c.text(), c.kind(), "consolidated");
          claimed.add(new Planned(result, Decision.accept(proposed, result, c.codes()),
              new LinkedHashSet<>(fromEvidence)));
          touched.add(h.id());
        }
        case "merge" -> {
          var ids = new ArrayList<String>();
          // Ids are kept in order with repeats and non-strings dropped.
          if (m.get("ids") instanceof List<?> l) {
            for (var x : l) {
              if (x instanceof String s && !ids.contains(s)) {
                ids.add(s);
              }
            }
          }
          var proposed =
              new CurateOp(CurateOp.Type.UPDATE, ids.isEmpty() ? null : ids.get(0), text, kind,
                  "model merge of " + ids);
          var hs = new ArrayList<HeldMemory>();
          for (var id : ids) {
            var h = byId.get(id);
            if (h != null && !Reconciler.isProtected(profile, h) && !owned(profile, h)
                && !touched.contains(id)) {
              hs.add(h);
            }
          }
          // Every listed id must resolve to a held, unprotected, unowned, untouched memory: ids a,
          // b, x with x unknown give 2 against 3, so the merge is refused whole instead of merging
          // a and b.
          if (hs.size() < 2 || hs.size() != ids.size()) {
            refused.add(Decision.refuse(proposed, List.of(), ReasonCode.PROTECTED,
                "a merge needs two or more held, unprotected memories"));
            continue;
          }
          var c = modelFact(profile, proposed.withWhy(null), opts, refused);
          if (c == null) {
            continue;
          }
          // The merged wording must be grounded in the merged memories' texts.
          var heldTexts = new ArrayList<String>();
          for (var h : hs) {
            heldTexts.add(h.text());
          }
          if (!FactText.grounded(profile, c.text(), heldTexts)) {
            refused.add(Decision.refuse(proposed, c.codes(), ReasonCode.NOT_GROUNDED, null));
            continue;
          }
          // The first listed id keeps the merged wording and the others are deleted; the why
          // merged makes tidy let this update stand.
          var keep = hs.get(0);
          var result = new CurateOp(CurateOp.Type.UPDATE, keep.id(), c.text(), c.kind(), "merged");
          claimed.add(new Planned(result, Decision.accept(proposed, result, with(c.codes(), ReasonCode.MERGED))));
          for (var r : hs.subList(1, hs.size())) {
            var del = new CurateOp(CurateOp.Type.DELETE, r.id(), null, null, "merged into " + keep.id());
            claimed.add(new Planned(del, Decision.accept(proposed, del, List.of(ReasonCode.MERGED))));
          }
          // All merged ids are marked, so no later model operation can change any of them.
          touched.addAll(ids);
        }
        case "delete" -> {
          var id = m.get("id") instanceof String s ? s : null;
          var proposed = new CurateOp(CurateOp.Type.DELETE, id, null, null, "model");
          var h = id == null ? null : byId.get(id);
          if (h == null) {
            refused.add(Decision.refuse(proposed, List.of(), ReasonCode.NOT_SHOWN, null));
            continue;
          }
          if (Reconciler.isProtected(profile, h) || owned(profile, h)) {
            refused.add(Decision.refuse(proposed, List.of(), ReasonCode.PROTECTED, "protected memory [" + h.id() + "]"));
            continue;
          }
          if (touched.contains(h.id())) {
            refused.add(Decision.refuse(proposed, List.of(), ReasonCode.ID_ALREADY_CHANGED, null));
            continue;
          }
          // said records whether another held memory that no accepted delete removes, or a model
          // add accepted earlier in the reply, states the same fact; adds later in the reply are
          // not seen, so entry order matters.
          var said = false;
          for (var x : held) {
            if (!x.id().equals(h.id())
                && claimed.stream().noneMatch(p -> p.op().type() == CurateOp.Type.DELETE && x.id().equals(p.op().id()))
                && FactText
                    .sameFact(
                        profile, x.text(), x.kind(), h.text(), h.kind())) {
              said = true;
            }
          }
          for (var a : adds) {
            if (FactText.sameFact(profile, a.text(), a.kind(), h.text(), h.kind())) {
              said = true;
            }
          }
          // Example: a non-trivia memory with no twin is refused, but the same memory is deleted
          // when an earlier add in the reply states its fact.
          if (!FactText.isTrivia(profile, h.text()) && !said) {
            refused.add(Decision.refuse(proposed, List.of(), ReasonCode.PROTECTED,
                "only trivia or a repeat may be deleted by consolidation"));
            continue;
          }
          // The accepted delete carries the why consolidated and no evidence.
          claimed.add(new Planned(proposed.withWhy("consolidated"), Decision.accept(proposed, proposed.withWhy("consolidated"), List.of())));
          touched.add(h.id());
        }
        default ->
            refused.add(Decision.refuse(null, List.of(), ReasonCode.MALFORMED, "not an operation: [" + op + "]"));
      }
    }
    // Nothing usable while candidates wait: the rules decide alone.
    if (adds.isEmpty() && claimed.isEmpty() && !cands.isEmpty()) {
      // The model's refusals follow the rules' decisions. With no candidates, a reply of only
      // refusals still goes the model path and plans tidies alone.
      var rules = byRules(profile, held, plan, opts);
      var ds = new ArrayList<Decision>(rules.decisions());
      ds.addAll(refused);
      ds.add(Decision.refuse(null, List.of(), ReasonCode.MALFORMED,
          "the model's reply held nothing usable; the rules decided alone"));
      return new Outcome(rules.ops(), List.copyOf(ds), "rules", rules.evidence());
    }
    // A candidate covered by one of the model's adds or updates is merged
    // into it, its evidence riding the covering operation; the rest are
    // merged with the model's adds and decided by the rules.
    var said = new ArrayList<String[]>();
    var sayer = new ArrayList<Object>(); // the covering operation: add index or Planned
    // said and sayer run in parallel: entry i's wording and the operation that takes a covered
    // candidate's evidence. Model adds are listed first, so they take precedence over updates.
    for (var i = 0; i < adds.size(); i++) {
      said.add(new String[]{adds.get(i).text(), adds.get(i).kind()});
      sayer.add(i);
    }
    for (var p : claimed) {
      // Only updates can cover, merge updates included; deletes cannot.
      if (p.op().type() == CurateOp.Type.UPDATE) {
        said.add(new String[]{p.op().text(), p.op().kind()});
        sayer.add(p);
      }
    }
    var before = new ArrayList<Decision>(plan.dropped());
    var uncovered = new ArrayList<Candidate>();
    for (var c : cands) {
      var isCovered = false;
      for (var i = 0; !isCovered && i < said.size(); i++) {
        var x = said.get(i);
        // Only the first covering entry takes the evidence, since the loop stops once isCovered is
        // set.
        if (covered(profile, c, x[0], x[1])) {
          isCovered = true;
          if (sayer.get(i) instanceof Integer index) {
            // Candidates are immutable, so the add is replaced by an extended copy, while a
            // Planned's set grows in place.
            adds.set(index, adds.get(index).plus(c.evidence()));
          } else {
            ((Planned) sayer.get(i)).evidence().addAll(c.evidence());
          }
        }
      }
      if (isCovered) {
        before.add(Decision.refuse(c.origin(), c.codes(), ReasonCode.MERGED,
            "covered by the model's consolidation"));
      } else {
        uncovered.add(c);
      }
    }
    // Model adds come before uncovered candidates, so in merge the model's wording is kept unless
    // a candidate is richer.
    var next = new ArrayList<Candidate>(adds);
    next.addAll(uncovered);
    var mergedAway = new ArrayList<Decision>();
    var merged = merge(profile, next, mergedAway);
    before.addAll(mergedAway);
    // The claimed model operations stay first, and the tidies and candidate decisions skip the ids
    // they touched.
    var planned = tidy(profile, held, merged, claimed, opts);
    // Decisions come in order: plan drops, covered and merged-away candidates, model refusals,
    // then one per planned entry.
    return outcome(before, refused, planned, "model");
  }

  /**
   * Enforce the kind vocabulary on one model proposal, then run it through the
   * same cleaning the rules apply to their own candidates.
   *
   * @return the cleaned fact, or null after refusing
   */
  private static Candidate modelFact(CurateProfile profile, CurateOp proposed, Options opts, List<Decision> refused) {
    // Checked before clean, so a null text or unknown kind from the model yields one UNKNOWN_KIND
    // decision citing the model's own proposal.
    if (proposed.text() == null || !profile.isKind(proposed.kind())) {
      refused.add(Decision.refuse(proposed, List.of(), ReasonCode.UNKNOWN_KIND,
          "unknown kind [" + proposed.kind() + "]"));
      return null;
    }
    // The proposal is recast as an add, because clean refuses every other type; the why is carried
    // over.
    return clean(profile, new CurateOp(CurateOp.Type.ADD, null, proposed.text(), proposed.kind(), proposed.why()),
        opts, refused);
  }

  /** The evidence of the candidates a model's {@code from} numbers point at. */
  private static Set<String> fromEvidence(Object o, List<Candidate> cands) {
    // Repeated numbers do no harm here, since fingerprints go into a set.
    var out = new LinkedHashSet<String>();
    if (o instanceof List<?> l) {
      for (var x : l) {
        int n;
        // Numbers are truncated by intValue, so 2.7 picks candidate 2; anything else is trimmed
        // and parsed, and an unparsable value is skipped.
        if (x instanceof Number num) {
          n = num.intValue();
        } else {
          try {
            n = Integer.parseInt(String.valueOf(x).trim());
          } catch (NumberFormatException e) {
            continue;
          }
        }
        // 1-based: n=1 is the first candidate; zero, negatives and numbers past the end are
        // ignored.
        if (n >= 1 && n <= cands.size()) {
          out.addAll(cands.get(n - 1).evidence());
        }
      }
    }
    return out;
  }

  /** The texts of the candidates a model's {@code from} numbers point at. */
  private static List<String> from(Object o, List<Candidate> cands) {
    var out = new ArrayList<String>();
    if (o instanceof List<?> l) {
      // seen drops repeated numbers, so 2, "2" and 2.0 yield candidate 2's text once.
      var seen = new LinkedHashSet<Integer>();
      for (var x : l) {
        int n;
        if (x instanceof Number num) {
          n = num.intValue();
        } else {
          try {
            n = Integer.parseInt(String.valueOf(x).trim());
          } catch (NumberFormatException e) {
            continue;
          }
        }
        if (n >= 1 && n <= cands.size() && seen.add(n)) {
          out.add(cands.get(n - 1).text());
        }
      }
    }
    return out;
  }
}
