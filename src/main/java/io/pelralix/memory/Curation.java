/*
 * The curate jobs: an exchange pass (caller ops through the Reconciler, or a model's ops), a facts
 * pass (Consolidator rules, or a model's reply when the plan is worth one), the accepted changes
 * applied to the scope's memories, and the org's curate profile kept in memory-profiles.
 */
package io.pelralix.memory;

import io.pelralix.common.action.ActionListener;
import io.pelralix.core.security.auth.VerifiedOrg;
import io.pelralix.memory.curate.AppliedChange;
import io.pelralix.memory.curate.Consolidator;
import io.pelralix.memory.curate.CurateOp;
import io.pelralix.memory.curate.CurateProfile;
import io.pelralix.memory.curate.CuratePrompts;
import io.pelralix.memory.curate.Decision;
import io.pelralix.memory.curate.Evidence;
import io.pelralix.memory.curate.HeldMemory;
import io.pelralix.memory.curate.OpParser;
import io.pelralix.memory.curate.ReasonCode;
import io.pelralix.memory.curate.Reconciler;
import io.pelralix.memory.model.AuditOp;
import io.pelralix.memory.model.MemoryRecord;
import io.pelralix.memory.model.MemoryScope;
import io.pelralix.memory.provider.ChatCompletionsProvider;
import io.pelralix.memory.transport.MemoryCurateProfileRequest;
import io.pelralix.memory.transport.MemoryCurateProfileResponse;
import io.pelralix.memory.transport.MemoryCurateRequest;
import io.pelralix.memory.transport.MemoryCurateResponse;

import java.io.IOException;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs curate passes over one scope's memories and reads and writes each org's curate profile; the
 * work is synchronous and answers the listener once a pass has been applied or, on a dry run,
 * described.
 */
public final class Curation {

    /**
     * The field of a profile document that holds the raw profile text.
     */
    private static final String BODY = "body";

    /** What one pass decided and applied. */
    public record Pass(String via, String model, int held, List<Decision> decisions, List<AppliedChange> applied) {
    }

    private final Store store;
    private final Memories memories;
    private final ChatCompletionsProvider llm;
    /**
     * Read from settings once; null when the setting is absent, in which case the facts pass uses
     * the rules unless the request names a model.
     */
    private final String defaultModel;

    public Curation(Store store, Memories memories, ChatCompletionsProvider llm, Map<String, String> settings) {
        this.store = store;
        this.memories = memories;
        this.llm = llm;
        this.defaultModel = settings.get(ChatCompletionsProvider.MODEL_SETTING);
    }

    public void curate(VerifiedOrg caller, MemoryCurateRequest req, ActionListener<MemoryCurateResponse> listener)
            throws IOException {
        String org = caller.org();
        // The profile is loaded once and shared by whichever pass runs.
        CurateProfile profile = profile(org);
        Pass pass;
        String error = null;
        if (req.facts() != null) {
            // When facts are present the exchange and any caller ops are left unused; the facts
            // pass loads its own records.
            pass = facts(caller, req.scope(), profile, req.facts(), req.source(), req.older(), req.dryRun(), req.model());
        } else {
            String index = store.memoryIndex(caller);
            // Records are keyed by memory id, which apply relies on to find update and delete
            // targets.
            Map<String, MemoryRecord> records = store.records(index, req.scope());
            List<HeldMemory> held = held(records, profile);
            List<CurateOp> ops = req.ops();
            String via = "caller";
            String model = null;
            // Caller ops take precedence; the model is asked only when none were given.
            if (ops == null) {
                ChatCompletionsProvider chat = chat(req.model());
                OpParser.Parsed reply = OpParser.parseReply(Memories.ask(chat, CuratePrompts.curator(profile),
                    CuratePrompts.curatorInput(profile, held, req.exchange())));
                ops = reply.ops();
                error = reply.malformed() ? ReasonCode.MALFORMED.description() : null;
                via = "model";
                model = chat.modelId();
            }
            // Caller ops go through the Reconciler just like model ops, so they can be rejected.
            List<Decision> decisions = Reconciler.reconcile(profile, held, ops, req.exchange()).decisions();
            pass = new Pass(via, model, held.size(), decisions,
                apply(caller, index, records, req.scope(), profile, decisions, Map.of(), req.source(), req.dryRun()));
        }
        // The count is the applied entries, which on a dry run are the changes that would have
        // been made.
        store.audit(org, AuditOp.CURATE, req.scope(), caller, null, pass.applied().size());
        // The mode reported is "facts" or "exchange" by the same test that chose the pass.
        listener.onResponse(new MemoryCurateResponse(req.facts() != null ? "facts" : "exchange", profile.name(),
            pass.via(), pass.model(), req.dryRun(), pass.held(), pass.decisions(), pass.applied(), error == null, error));
    }

    /**
     * The facts pass: prepare, then the model's reply when the plan is worth one and a model is
     * set, else the rules; the accepted operations applied unless {@code dryRun}.
     */
    public Pass facts(VerifiedOrg caller, MemoryScope scope, CurateProfile profile, List<CurateOp> facts,
                      String source, boolean older, boolean dryRun, String model) throws IOException {
        String index = store.memoryIndex(caller);
        Map<String, MemoryRecord> records = store.records(index, scope);
        List<HeldMemory> held = held(records, profile);
        // The current UTC month as YearMonth text, year then a dash then a two-digit month, goes
        // with the older flag into every Consolidator step.
        Consolidator.Options opts = new Consolidator.Options(YearMonth.now(ZoneOffset.UTC).toString(), older);
        Consolidator.Plan plan = Consolidator.prepare(profile, held, facts, opts);
        // A model named in the request wins over the configured default.
        String named = model != null ? model : defaultModel;
        Consolidator.Outcome outcome;
        String used = null;
        // The model is used only when the plan asks for one, a model name exists and an LLM is
        // configured; anything short of that falls back to the rules.
        if (plan.worthAModel() && named != null && llm != null) {
            ChatCompletionsProvider chat = chat(named);
            // Recorded for the response; stays null on the rules path.
            used = chat.modelId();
            outcome = Consolidator.withReply(profile, held, plan, Memories.ask(chat, CuratePrompts.consolidator(profile),
                CuratePrompts.consolidatorInput(profile, held, plan, older)), opts);
        } else {
            outcome = Consolidator.byRules(profile, held, plan, opts);
        }
        // The outcome's evidence map reaches apply so added and updated memories get evidence
        // tags.
        return new Pass(outcome.via(), used, held.size(), outcome.decisions(),
            apply(caller, index, records, scope, profile, outcome.decisions(), outcome.evidence(), source, dryRun));
    }

    /** The scope's memories as the profile sees them, hidden ones left out. */
    private static List<HeldMemory> held(Map<String, MemoryRecord> records, CurateProfile profile) {
        List<HeldMemory> held = new ArrayList<>();
        // Each record is viewed through the profile, and those the profile hides are left out of
        // what the passes see.
        for (MemoryRecord r : records.values()) {
            HeldMemory m = HeldMemory.from(r, profile);
            if (!m.hiddenBy(profile)) {
                held.add(m);
            }
        }
        return held;
    }

    /**
     * Applies each accepted decision's result to the records the pass was shown; on a dry run only
     * says what would change.
     */
    private List<AppliedChange> apply(VerifiedOrg caller, String index, Map<String, MemoryRecord> held,
                                      MemoryScope scope, CurateProfile profile, List<Decision> decisions,
                                      Map<CurateOp, Set<String>> evidence, String source, boolean dryRun)
            throws IOException {
        List<AppliedChange> applied = new ArrayList<>();
        for (Decision d : decisions) {
            CurateOp op = d.result();
            // Rejected decisions and accepted ones with no resulting op change nothing and are not
            // reported.
            if (!d.accepted() || op == null) {
                continue;
            }
            List<ReasonCode> codes = d.codes();
            // Ops missing from the evidence map get an empty set; the exchange pass passes an
            // empty map, so none of its ops carry new evidence.
            Set<String> proof = evidence.getOrDefault(op, Set.of());
            switch (op.type()) {
                case ADD -> {
                    // A new memory gets its kind, the request's source or else the profile's, and
                    // the op's evidence; null values are left out by putIf.
                    Map<String, String> tags = tags(Map.of(), op.kind(), source != null ? source : profile.source(),
                        Evidence.join(Set.of(), proof));
                    // On a dry run nothing is stored and the change's id is null.
                    String id = dryRun ? null : memories.store(caller, MemoryRecord.builder().scope(scope)
                        .memory(op.text()).tags(tags).createdTime(Instant.now()).build(), null, null);
                    applied.add(new AppliedChange(op.type(), id, null, null, op.text(), op.kind(), false, codes));
                }
                case UPDATE -> {
                    MemoryRecord old = held.get(op.id());
                    // An id outside the records loaded for this scope is skipped and does not
                    // appear among the applied changes.
                    if (old == null) {
                        continue;
                    }
                    // Kind and text fall back to the stored values, so an op carrying only a new
                    // kind keeps the old text.
                    String kind = op.kind() != null ? op.kind() : old.tags().get(HeldMemory.TAG_KIND);
                    String text = op.text() != null ? op.text() : old.memory();
                    if (!dryRun) {
                        // Old and new evidence are joined, the stored source tag is kept, and the
                        // embedding is cleared along with the rewrite.
                        memories.store(caller, old.toBuilder().memory(text).tags(tags(old.tags(), kind,
                            old.tags().get(HeldMemory.TAG_SOURCE),
                            Evidence.join(Evidence.parse(old.tags().get(HeldMemory.TAG_EVIDENCE)), proof)))
                            .embedding(null).build(), null, null);
                    }
                    // The change carries the text before and after and the record's pinned flag.
                    applied.add(new AppliedChange(op.type(), op.id(), null, old.memory(), text, kind, old.pinned(), codes));
                }
                case DELETE -> {
                    MemoryRecord old = held.get(op.id());
                    if (old == null) {
                        continue;
                    }
                    if (!dryRun) {
                        // The memory document is removed from the caller's memory index by id.
                        store.client().delete(index, op.id());
                    }
                    applied.add(new AppliedChange(op.type(), op.id(), null, old.memory(), null,
                        old.tags().get(HeldMemory.TAG_KIND), old.pinned(), codes));
                }
            }
        }
        return applied;
    }

    private static Map<String, String> tags(Map<String, String> base, String kind, String source, String evidence) {
        // The copy keeps the base order; keys already present are overwritten in place and new
        // ones appended, so base {kind=fact, x=1} with kind "pref" gives {kind=pref, x=1}.
        Map<String, String> tags = new LinkedHashMap<>(base);
        putIf(tags, HeldMemory.TAG_KIND, kind);
        putIf(tags, HeldMemory.TAG_SOURCE, source);
        putIf(tags, HeldMemory.TAG_EVIDENCE, evidence);
        return tags;
    }

    private static void putIf(Map<String, String> m, String k, String v) {
        // A null value leaves any existing entry for the key untouched.
        if (v != null) {
            m.put(k, v);
        }
    }

    /** The LLM with the named model, or null when no LLM is set (ask then refuses). */
    private ChatCompletionsProvider chat(String model) {
        // A null provider passes straight through, so a model-backed pass without an LLM fails at
        // ask.
        return llm == null ? null : llm.withModel(model);
    }

    /** The org's stored profile, else the neutral one. */
    public CurateProfile profile(String org) {
        String body = body(org);
        // No stored document means the neutral profile; otherwise the stored text is parsed for
        // this org.
        return body == null ? CurateProfile.neutral() : CurateProfile.parse(org, OpParser.parseObject(body));
    }

    private String body(String org) {
        // The profile document lives under the org name as its id.
        Map<String, Object> src = store.client().get(Store.PROFILES, org);
        return src == null ? null : (String) src.get(BODY);
    }

    public void getProfile(VerifiedOrg caller, MemoryCurateProfileRequest req,
                           ActionListener<MemoryCurateProfileResponse> listener) {
        // Store.org decides which org's profile is read; the second response field is true when no
        // profile is stored.
        String org = Store.org(caller, req.org());
        String body = body(org);
        listener.onResponse(new MemoryCurateProfileResponse(org, body == null, body, null));
    }

    /** Stores the body, or deletes the stored one. */
    public void putProfile(VerifiedOrg caller, MemoryCurateProfileRequest req,
                           ActionListener<MemoryCurateProfileResponse> listener) {
        String org = Store.org(caller, req.org());
        String result;
        // A delete request wins over any body sent with it.
        if (req.delete()) {
            result = store.client().delete(Store.PROFILES, org) ? "deleted" : "not_found";
        } else if (req.body() != null) {
            // Parsed only as a check; the result is discarded, and anything the parse throws stops
            // the put before the write.
            CurateProfile.parse(org, OpParser.parseObject(req.body()));
            // Created or updated is decided by a read made before the write.
            result = store.client().get(Store.PROFILES, org) == null ? "created" : "updated";
            store.client().index(Store.PROFILES, org, Map.of(BODY, req.body()));
        } else {
            throw new IllegalArgumentException("a profile put needs a [body] or [delete]");
        }
        // Read back after the change so the response shows what is now stored.
        String body = body(org);
        listener.onResponse(new MemoryCurateProfileResponse(org, body == null, body, result));
    }
}
