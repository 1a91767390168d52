/*
 * The learn jobs: documents (inline or read from an index) are grouped into windows; text goes to
 * the LLM through LearnPrompts, brought facts and observations are read as they are; facts go
 * through the curate facts pass, observations into the scope's ledger, and the profile's roll-ups
 * are planned and applied. The job's status map is kept in memory-jobs; without
 * wait_for_completion the job runs on its own thread. Any running job can be cancelled between
 * windows.
 */
package io.pelralix.memory;

import io.pelralix.common.action.ActionListener;
import io.pelralix.core.client.Client;
import io.pelralix.core.search.builder.SearchSourceBuilder;
import io.pelralix.core.security.auth.VerifiedOrg;
import io.pelralix.memory.curate.AppliedChange;
import io.pelralix.memory.curate.CurateOp;
import io.pelralix.memory.curate.CurateProfile;
import io.pelralix.memory.curate.CuratePrompts;
import io.pelralix.memory.curate.HeldMemory;
import io.pelralix.memory.curate.OpParser;
import io.pelralix.memory.curate.Reconciler;
import io.pelralix.memory.learn.Extraction;
import io.pelralix.memory.learn.IndexSource;
import io.pelralix.memory.learn.LearnDocument;
import io.pelralix.memory.learn.LearnProfile;
import io.pelralix.memory.learn.LearnPrompts;
import io.pelralix.memory.learn.Ledger;
import io.pelralix.memory.learn.Observation;
import io.pelralix.memory.learn.PrivacyFilter;
import io.pelralix.memory.learn.RollupPlan;
import io.pelralix.memory.learn.Rollups;
import io.pelralix.memory.learn.Windows;
import io.pelralix.memory.model.AuditOp;
import io.pelralix.memory.model.AuditRecord;
import io.pelralix.memory.model.MemoryRecord;
import io.pelralix.memory.model.MemoryScope;
import io.pelralix.memory.provider.LlmProvider;
import io.pelralix.memory.transport.MemoryLearnJobRequest;
import io.pelralix.memory.transport.MemoryLearnRequest;
import io.pelralix.memory.transport.MemoryLearnResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs learn jobs that turn documents into curated memories and observation roll-ups, tracking
 * each job by a key made of the scope key and the job id.
 */
public final class Learning {

    /**
     * The field of a ledger document that holds its list of observation maps.
     */
    private static final String LEDGER_FIELD = "observations";

    private final Store store;
    private final Memories memories;
    private final Curation curation;
    private final LlmProvider llm;
    /** Running jobs, by status id; a cancelled one is marked here. */
    private final Map<String, Boolean> running = new ConcurrentHashMap<>();

    public Learning(Store store, Memories memories, Curation curation, LlmProvider llm) {
        this.store = store;
        this.memories = memories;
        this.curation = curation;
        this.llm = llm;
    }

    public void learn(VerifiedOrg caller, MemoryLearnRequest req, ActionListener<MemoryLearnResponse> listener) {
        // Without a caller job id a random UUID with hyphens removed is used.
        String jobId = req.jobId() != null ? req.jobId() : UUID.randomUUID().toString().replace("-", "");
        // The same job id in two scopes gives two keys; status and cancel rebuild the key the same
        // way.
        String key = req.scope().key() + "|" + jobId;
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("job_id", jobId);
        status.put("status", "running");
        status.put("dry_run", req.dryRun());
        status.put("started_at", System.currentTimeMillis());
        // The status is written before any work starts so status and cancel can find the job at
        // once.
        store.client().index(Store.JOBS, key, status);
        running.put(key, false);
        if (req.waitForCompletion()) {
            // With wait_for_completion the job runs on the calling thread and the response holds
            // its final map.
            listener.onResponse(new MemoryLearnResponse(run(caller, req, key, status)));
            return;
        }
        // The worker gets its own copy of the map, so the response below keeps the initial running
        // status while the worker writes progress to the index. The daemon flag lets the JVM exit
        // with a job still running.
        Thread t = new Thread(() -> run(caller, req, key, new LinkedHashMap<>(status)), "learn-" + jobId);
        t.setDaemon(true);
        t.start();
        listener.onResponse(new MemoryLearnResponse(status));
    }

    public void status(VerifiedOrg caller, MemoryLearnJobRequest req, ActionListener<MemoryLearnResponse> listener) {
        // Reads the stored map; an unknown job id throws.
        listener.onResponse(new MemoryLearnResponse(job(req)));
    }

    /** Marks a running job cancelled; it stops before its next window. */
    public void cancel(VerifiedOrg caller, MemoryLearnJobRequest req, ActionListener<MemoryLearnResponse> listener) {
        Map<String, Object> status = job(req);
        String key = req.scope().key() + "|" + req.jobId();
        // replace runs first and succeeds only for a job live in this instance, setting its flag;
        // a job whose stored status still says running is marked too.
        if (running.replace(key, true) != null || "running".equals(status.get("status"))) {
            status.put("status", "cancelled");
            // The worker keeps its own map and writes it again under the same key when it stops.
            store.client().index(Store.JOBS, key, status);
        }
        listener.onResponse(new MemoryLearnResponse(status));
    }

    private Map<String, Object> job(MemoryLearnJobRequest req) {
        Map<String, Object> status = store.client().get(Store.JOBS, req.scope().key() + "|" + req.jobId());
        if (status == null) {
            throw new IllegalArgumentException("no learn job [" + req.jobId() + "] in this scope");
        }
        return status;
    }

    /** Runs the job to its end, keeping its status map current; returns the final map. */
    private Map<String, Object> run(VerifiedOrg caller, MemoryLearnRequest req, String key, Map<String, Object> status) {
        Map<String, Long> totals = new LinkedHashMap<>();
        List<Object> changes = new ArrayList<>();
        // Totals and changes are put in the map up front so each window's write shows progress.
        status.put("totals", totals);
        status.put("changes", changes);
        try {
            // The name "neutral" forces the neutral profile; any other name is read as an org's
            // profile, defaulting to the caller's org.
            CurateProfile profile = "neutral".equals(req.profile()) ? CurateProfile.neutral()
                : curation.profile(req.profile() != null ? req.profile() : caller.org());
            LearnProfile learn = profile.learn();
            PrivacyFilter privacy = new PrivacyFilter(learn.privacyDrop(), PrivacyFilter.Sensitive.NONE);
            // Defaults to today's UTC date as ISO text.
            String referenceDate = req.referenceDate() != null ? req.referenceDate()
                : LocalDate.now(ZoneOffset.UTC).toString();
            // Inline documents win over an index source.
            List<LearnDocument> documents = req.documents() != null ? req.documents() : read(req.source());
            totals.put("documents", (long) documents.size());
            List<Observation> observations = new ArrayList<>();
            for (Windows.Window w : Windows.plan(learn, documents)) {
                // The flag is checked only at the start of a window, so a window in progress
                // always runs to its end.
                if (Boolean.TRUE.equals(running.get(key))) {
                    status.put("status", "cancelled");
                    break;
                }
                boolean older = Windows.older(w.key(), referenceDate);
                List<Extraction.Result> results = new ArrayList<>();
                List<String[]> texts = new ArrayList<>();
                for (LearnDocument d : w.documents()) {
                    String text = text(d);
                    // Documents whose text the profile does not select are counted as skipped;
                    // documents with no text at all are not counted.
                    if (text != null && !learn.selects(d.title(), text)) {
                        totals.merge("skipped", 1L, Long::sum);
                    } else if (text != null) {
                        // Each entry is id, date, title, sender and text, redacted when the
                        // profile asks for it.
                        texts.add(new String[] {d.effectiveId(), d.date(), d.title(), d.from(),
                            learn.redactInput() ? privacy.redact(text) : text});
                    }
                    // Brought facts and observations are read whether or not the document's text
                    // was selected.
                    if (!d.facts().isEmpty() || !d.observations().isEmpty()) {
                        results.add(Extraction.fromDocument(learn, privacy, d));
                    }
                }
                for (List<LearnPrompts.Shown> batch : LearnPrompts.batches(learn, texts)) {
                    // The note is added only for windows older than the reference date, taken from
                    // the profile or else the default.
                    String note = older ? (learn.olderNote() != null ? learn.olderNote() : CuratePrompts.OLDER_NOTE) : null;
                    results.add(Extraction.fromReply(learn, privacy, batch, Memories.ask(llm,
                        LearnPrompts.system(profile, learn), LearnPrompts.input(batch, note))));
                }
                List<CurateOp> facts = new ArrayList<>();
                for (Extraction.Result r : results) {
                    // Facts are curated per window, while observations build up across all windows
                    // for the roll-ups at the end.
                    r.facts().forEach(p -> facts.add(p.asOp()));
                    observations.addAll(r.observations());
                    totals.merge("observations", (long) r.observations().size(), Long::sum);
                    // Refusals are summed over all reasons into one count.
                    r.refused().forEach((reason, n) -> totals.merge("refused", (long) n, Long::sum));
                }
                totals.merge("windows", 1L, Long::sum);
                totals.merge("facts", (long) facts.size(), Long::sum);
                if (!facts.isEmpty()) {
                    // A null model lets the facts pass use the configured default.
                    Curation.Pass pass = curation.facts(caller, req.scope(), profile, facts, learn.source(), older,
                        req.dryRun(), null);
                    for (AppliedChange c : pass.applied()) {
                        count(totals, c.op());
                        // The text shown is the new one, or the old one for a delete.
                        changes.add(change(c.op(), c.id(), c.after() != null ? c.after() : c.before(), null,
                            "curate"));
                    }
                }
                // The status is written after each window so a polling caller sees the totals
                // grow.
                store.client().index(Store.JOBS, key, status);
            }
            // A cancelled job skips the roll-ups and keeps its cancelled status.
            if (!"cancelled".equals(status.get("status"))) {
                rollups(caller, req, profile, learn, observations, referenceDate, totals, changes);
                status.put("status", "done");
            }
        } catch (Exception e) {
            // Any failure ends the job as failed with its message; totals and changes gathered so
            // far stay in the map.
            status.put("status", "failed");
            status.put("error", e.getMessage());
        }
        boolean failed = "failed".equals(status.get("status"));
        // The audit counts the changes listed, which on a dry run are the changes that would have
        // been made.
        store.audit(caller.org(), AuditOp.LEARN, req.scope(), caller, (String) status.get("job_id"), changes.size(),
            failed ? AuditRecord.OUTCOME_ERROR : AuditRecord.OUTCOME_OK, (String) status.get("error"));
        // The running entry is removed before the final write, so a later cancel on this instance
        // only finds the job through its stored status.
        running.remove(key);
        status.put("finished_at", System.currentTimeMillis());
        store.client().index(Store.JOBS, key, status);
        return status;
    }

    /** Merges the observations into the scope's ledger, then plans and applies the roll-ups. */
    private void rollups(VerifiedOrg caller, MemoryLearnRequest req, CurateProfile profile, LearnProfile learn,
                         List<Observation> observations, String referenceDate, Map<String, Long> totals,
                         List<Object> changes) throws IOException {
        // A profile with no observation settings skips both the ledger and the roll-ups.
        if (learn.observations().isEmpty()) {
            return;
        }
        // One ledger per scope, keyed by the scope key.
        String ledgerId = req.scope().key();
        List<Observation> all = new ArrayList<>();
        Map<String, Object> stored = store.client().get(Store.LEDGER, ledgerId);
        // Stored observations come first, then this job's, before Ledger.merge combines them.
        if (stored != null && stored.get(LEDGER_FIELD) instanceof List<?> l) {
            l.forEach(m -> all.add(Observation.fromMap((Map<?, ?>) m)));
        }
        all.addAll(observations);
        List<Observation> ledger = Ledger.merge(learn, all);
        // A dry run still computes the roll-ups from the merged ledger but leaves the stored
        // ledger as it was.
        if (!req.dryRun()) {
            store.client().index(Store.LEDGER, ledgerId, Map.of(LEDGER_FIELD, Observation.toMaps(ledger)));
        }
        Rollups.Result result = Rollups.compute(learn, ledger, referenceDate);
        String index = store.memoryIndex(caller);
        Map<String, MemoryRecord> records = store.records(index, req.scope());
        List<HeldMemory> held = new ArrayList<>();
        // Unlike the curate passes, hidden memories are not filtered out here.
        records.values().forEach(r -> held.add(HeldMemory.from(r, profile)));
        // Pinned memories are told apart with the profile's pinned rule.
        for (RollupPlan.Op op : RollupPlan.ops(learn, result, held, m -> Reconciler.isPinned(profile, m))) {
            count(totals, op.op());
            String id = op.id();
            if (!req.dryRun()) {
                switch (op.op()) {
                    // The new memory's id replaces the op's id in the change entry.
                    case ADD -> id = memories.store(caller, MemoryRecord.builder().scope(req.scope()).memory(op.text())
                        .tags(Map.of(HeldMemory.TAG_KIND, op.kind(), HeldMemory.TAG_SOURCE, learn.source(),
                            HeldMemory.TAG_TOPIC, op.topic()))
                        .createdTime(Instant.now()).build(), null, null);
                    case UPDATE -> {
                        // Existing tags are kept and only the kind is replaced; the op's id is
                        // looked up in the records loaded above.
                        Map<String, String> tags = new LinkedHashMap<>(records.get(op.id()).tags());
                        tags.put(HeldMemory.TAG_KIND, op.kind());
                        memories.store(caller, records.get(op.id()).toBuilder().memory(op.text()).tags(tags)
                            .embedding(null).build(), null, null);
                    }
                    case DELETE -> store.client().delete(index, op.id());
                }
            }
            // On a dry run the id is the op's own, which for an add may be null and then left out.
            changes.add(change(op.op(), id, op.text(), op.topic(), op.why()));
        }
    }

    /** One entry of the status map's changes; absent values are left out. */
    private static Map<String, Object> change(CurateOp.Type op, String id, String text, String topic, String why) {
        Map<String, Object> change = new LinkedHashMap<>();
        change.put("op", op.toWire());
        change.put("id", id);
        change.put("text", text);
        change.put("topic", topic);
        change.put("why", why);
        // Removing null values through the values view removes those entries, so a null topic
        // means no topic key.
        change.values().removeIf(java.util.Objects::isNull);
        return change;
    }

    private static void count(Map<String, Long> totals, CurateOp.Type type) {
        // Each op type maps to one totals key.
        totals.merge(switch (type) {
            case ADD -> "added";
            case UPDATE -> "updated";
            case DELETE -> "deleted";
        }, 1L, Long::sum);
    }

    /** The document's text: its own, or its base64 content when that is text. */
    private static String text(LearnDocument d) {
        // Non-blank text wins over any attached content.
        if (d.text() != null && !d.text().isBlank()) {
            return d.text();
        }
        if (d.contentBase64() != null && d.mimeType() != null && d.mimeType().startsWith("text/")) {
            // The MIME decoder tolerates line breaks in the base64 content; bytes are read as
            // UTF-8.
            return new String(Base64.getMimeDecoder().decode(d.contentBase64()), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The documents an index source names, read through the client. */
    @SuppressWarnings("unchecked")
    private List<LearnDocument> read(IndexSource source) {
        List<Map.Entry<String, Map<String, Object>>> found = new ArrayList<>();
        // A list of ids wins over a query.
        if (!source.ids().isEmpty()) {
            for (String id : source.ids()) {
                Map<String, Object> src = store.client().get(source.index(), id);
                // Ids with no document are dropped without an error.
                if (src != null) {
                    found.add(Map.entry(id, src));
                }
            }
        } else {
            // The query text is parsed as a JSON object; without one every document matches, up to
            // the source's size.
            Map<String, Object> query = source.query() != null ? OpParser.parseObject(source.query())
                : Map.of("match_all", Map.of());
            for (Client.Hit h : store.client().search(source.index(),
                    new SearchSourceBuilder().query(query).size(source.size()))) {
                found.add(Map.entry(h.id(), h.source()));
            }
        }
        List<LearnDocument> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : found) {
            Map<String, Object> src = e.getValue();
            String mime = field(src, source.mimeField());
            String text = field(src, source.textField());
            List<CurateOp> facts = new ArrayList<>();
            if (source.factsField() != null && src.get(source.factsField()) instanceof List<?> l) {
                // Map entries are parsed as ops with add as the default op; any other value
                // becomes an add of its string form.
                l.forEach(f -> facts.add(f instanceof Map<?, ?> m ? OpParser.fromMap(withOp(m))
                    : CurateOp.add(String.valueOf(f), null)));
            }
            List<Map<String, Object>> obs = new ArrayList<>();
            if (source.observationsField() != null && src.get(source.observationsField()) instanceof List<?> l) {
                // Each observation entry is assumed to be a map.
                l.forEach(o -> obs.add((Map<String, Object>) o));
            }
            // With a MIME value, the text field's value goes into the base64 content slot, which
            // text decodes for text types; without one it is plain text.
            out.add(new LearnDocument(e.getKey(), field(src, source.titleField()), field(src, source.fromField()),
                field(src, source.dateField()), mime == null ? text : null, mime, mime == null ? null : text,
                facts, obs));
        }
        return out;
    }

    private static Map<Object, Object> withOp(Map<?, ?> m) {
        // The copy keeps the caller's map unchanged: {text=x} becomes {text=x, op=add}, while an
        // existing op stays.
        Map<Object, Object> copy = new LinkedHashMap<>(m);
        copy.putIfAbsent("op", "add");
        return copy;
    }

    private static String field(Map<String, Object> src, String name) {
        // A null field name or a missing field gives null; other values become strings, so 42
        // becomes "42".
        Object v = name == null ? null : src.get(name);
        return v == null ? null : String.valueOf(v);
    }
}
