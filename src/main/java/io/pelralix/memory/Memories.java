/*
 * The memory jobs: remember (turns, memories, infer), recall, forget, list, history, audit, rollup
 * and drift, each on the caller's org indices with its audit record.
 */
package io.pelralix.memory;

import io.pelralix.common.action.ActionListener;
import io.pelralix.core.client.Client;
import io.pelralix.core.security.auth.VerifiedOrg;
import io.pelralix.memory.curate.OpParser;
import io.pelralix.memory.drift.Anchor;
import io.pelralix.memory.drift.ConversationAnchors;
import io.pelralix.memory.drift.DriftMonitor;
import io.pelralix.memory.drift.DriftPolicy;
import io.pelralix.memory.drift.DriftSignal;
import io.pelralix.memory.drift.DriftVerdict;
import io.pelralix.memory.model.AuditOp;
import io.pelralix.memory.model.AuditRecord;
import io.pelralix.memory.model.EmbeddingSpec;
import io.pelralix.memory.model.ExtractionStrategy;
import io.pelralix.memory.model.FactType;
import io.pelralix.memory.model.MemoryRecord;
import io.pelralix.memory.model.PayloadType;
import io.pelralix.memory.model.RecallHit;
import io.pelralix.memory.model.RecallResult;
import io.pelralix.memory.model.WorkingRecord;
import io.pelralix.memory.provider.EmbeddingClient;
import io.pelralix.memory.provider.LlmProvider;
import io.pelralix.memory.recall.FusionConfig;
import io.pelralix.memory.recall.FusionRanker;
import io.pelralix.memory.recall.RecallCandidate;
import io.pelralix.memory.transport.MemoryAuditRequest;
import io.pelralix.memory.transport.MemoryAuditResponse;
import io.pelralix.memory.transport.MemoryDriftRequest;
import io.pelralix.memory.transport.MemoryDriftResponse;
import io.pelralix.memory.transport.MemoryForgetRequest;
import io.pelralix.memory.transport.MemoryForgetResponse;
import io.pelralix.memory.transport.MemoryHistoryRequest;
import io.pelralix.memory.transport.MemoryHistoryResponse;
import io.pelralix.memory.transport.MemoryListRequest;
import io.pelralix.memory.transport.MemoryListResponse;
import io.pelralix.memory.transport.MemoryRecallRequest;
import io.pelralix.memory.transport.MemoryRecallResponse;
import io.pelralix.memory.transport.MemoryRememberRequest;
import io.pelralix.memory.transport.MemoryRollupRequest;
import io.pelralix.memory.transport.MemoryRollupResponse;
import io.pelralix.memory.transport.MemoryWriteResponse;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the memory actions for one verified caller: each public method takes the org from the
 * caller, reads or writes that org's working, memory, audit or drift index through Store, and
 * answers the listener once at the end. remember writes conversational turns to the working index
 * and, with infer set, asks the LLM for facts per extraction strategy, which go through store like
 * plain memories so they are embedded with the caller's effective spec before indexing. recall
 * fuses lexical and kNN hits with FusionRanker and rewrites each returned hit with a new
 * lastUsedTime. rollup replaces old unpinned memories with one summary record, and drift scores a
 * response against goal, constraint and centroid anchors. Every method except audit and drift
 * writes an audit record after its work; failures are thrown, never passed to listener.onFailure.
 */
public final class Memories {

    private final Store store;
    private final EmbeddingClient embeddings;
    /**
     * May be null; ask then throws IllegalStateException, so infer fails, while rollup checks for
     * null first and keeps its plain joined summary.
     */
    private final LlmProvider llm;

    public Memories(Store store, EmbeddingClient embeddings, LlmProvider llm) {
        this.store = store;
        this.embeddings = embeddings;
        this.llm = llm;
    }

    /**
     * Returns the working-turn id when the request carries role, parentId, traceNumber or infer,
     * otherwise the stored memory id; the audit count is 1 in both cases, however many facts infer
     * adds.
     */
    public void remember(VerifiedOrg caller, MemoryRememberRequest req, ActionListener<MemoryWriteResponse> listener)
            throws IOException {
        String org = caller.org();
        Instant now = Instant.now();
        // Null or blank content is replaced by the image MIME in brackets, e.g. imageMime
        // "image/png" gives "[image/png]", so an image-only memory still has text in its memory
        // field.
        String text = req.content() != null && !req.content().isBlank() ? req.content()
            : "[" + (req.imageMime() != null ? req.imageMime() : EmbeddingClient.DEFAULT_IMAGE_MIME) + "]";
        String id;
        // Any conversation field or infer makes this a working turn; req.image() is only used in
        // the else branch, so an image sent with such a request is not embedded.
        if (req.role() != null || req.parentId() != null || req.traceNumber() != null || req.infer()) {
            WorkingRecord turn = new WorkingRecord(null, req.scope(), req.role(), text, PayloadType.CONVERSATIONAL,
                req.tags(), req.parentId(), req.traceNumber(), now);
            // The id passed is null and the id returned by index becomes the turn id, which every
            // inferred fact below records in its sourceIds.
            id = store.client().index(Store.workingIndex(org), null, turn);
            if (req.infer()) {
                List<ExtractionStrategy> strategies =
                    req.strategies().isEmpty() ? ExtractionStrategy.defaults() : req.strategies();
                for (ExtractionStrategy strategy : strategies) {
                    // One LLM call per strategy, on the turn text; a null array from firstArray
                    // counts as no facts, and the turn is already indexed if ask throws here.
                    List<Object> facts = OpParser.firstArray(ask(llm, strategy.prompt(), text));
                    for (Object fact : facts == null ? List.of() : facts) {
                        // Only non-blank string elements become memories, each with the strategy's
                        // fact type and the request's tags, and none is pinned.
                        if (fact instanceof String s && !s.isBlank()) {
                            store(caller, MemoryRecord.builder().scope(req.scope()).memory(s)
                                .factType(strategy.factType()).tags(req.tags()).createdTime(now)
                                .sourceIds(List.of(id)).build(), null, null);
                        }
                    }
                }
            }
        } else {
            // Only this path passes the request's image, factType and pinned flag through to the
            // stored record.
            id = store(caller, MemoryRecord.builder().scope(req.scope()).memory(text).factType(req.factType())
                .pinned(req.pinned()).tags(req.tags()).createdTime(now).build(), req.image(), req.imageMime());
        }
        // The audit record is written after every index call above has returned.
        store.audit(org, AuditOp.REMEMBER, req.scope(), caller, id, 1);
        listener.onResponse(new MemoryWriteResponse(id));
    }

    /** Embeds the record with the caller's effective model (from the image when given) and stores it. */
    String store(VerifiedOrg caller, MemoryRecord record, String image, String imageMime) throws IOException {
        // A null spec means the caller has no embedding model, so a text record is indexed without
        // a vector and an image is refused.
        EmbeddingSpec spec = store.effectiveSpec(caller.org(), caller.user());
        if (spec != null) {
            float[] v = image != null ? embedImage(caller.org(), spec, image, imageMime)
                : embeddings.embedText(caller.org(), spec, record.memory());
            // The stored dimension is read from the vector itself, e.g. a 1536-element array
            // stores 1536.
            record = record.withEmbedding(v, spec.model(), v.length);
        } else if (image != null) {
            throw new IllegalArgumentException("an image needs a multimodal embedding model");
        }
        // The target index depends on the spec as well as the org; the returned id is the one
        // index reports.
        return store.client().index(store.memoryIndex(caller.org(), spec), record.id(), record);
    }

    private float[] embedImage(String org, EmbeddingSpec spec, String image, String mime) throws IOException {
        // Only a spec carrying an Azure vision model version can embed images; any other model
        // throws before the embedding client is called.
        if (spec.azureVisionModelVersion() == null) {
            throw new IllegalArgumentException("model [" + spec.model() + "] is not multimodal: an image needs "
                + EmbeddingSpec.AZURE_VISION_MODEL_VERSION);
        }
        return embeddings.embedImage(org, spec, image, mime);
    }

    /**
     * Runs a lexical search and a vector search over the same scoped index, merges them by id,
     * ranks the union, stamps use times and reports the elapsed milliseconds.
     */
    public void recall(VerifiedOrg caller, MemoryRecallRequest req, ActionListener<MemoryRecallResponse> listener)
            throws IOException {
        long start = System.currentTimeMillis();
        String org = caller.org();
        EmbeddingSpec spec = store.effectiveSpec(org, caller.user());
        String index = store.memoryIndex(org, spec);
        Map<String, MemoryRecord> records = new LinkedHashMap<>();
        Map<String, Float> lexical = new LinkedHashMap<>();
        Map<String, Float> vector = new LinkedHashMap<>();
        // Lexical matching on the memory field runs only for a non-blank query and asks for the
        // top k hits within the scope.
        if (req.query() != null && !req.query().isBlank()) {
            for (Client.Hit h : store.search(index, Store.scoped(req.scope(),
                    List.of(Map.of("match", Map.of(MemoryRecord.MEMORY, req.query()))), List.of()),
                    0, req.k(), null, null)) {
                records.put(h.id(), MemoryRecord.fromSource(h.id(), h.source()));
                lexical.put(h.id(), h.score());
            }
        }
        // The vector search runs whenever a spec exists or an image is given; an image without a
        // spec is refused here.
        if (spec != null || req.image() != null) {
            if (spec == null) {
                throw new IllegalArgumentException("an image needs a multimodal embedding model");
            }
            float[] v = req.image() != null ? embedImage(org, spec, req.image(), req.imageMime())
                : embeddings.embedText(org, spec, req.query());
            Map<String, Object> knn = Map.of("knn", Map.of(MemoryRecord.EMBEDDING, Map.of("vector", Store.vector(v),
                "k", req.k(), "filter", Map.of("bool", Map.of("filter", Store.scopeFilter(req.scope()))))));
            for (Client.Hit h : store.search(index, knn, 0, req.k(), null, null)) {
                // putIfAbsent keeps the record already read by the lexical search when both
                // searches return the same id; only the vector score is added.
                records.putIfAbsent(h.id(), MemoryRecord.fromSource(h.id(), h.source()));
                vector.put(h.id(), h.score());
            }
        }
        List<RecallCandidate> candidates = new ArrayList<>();
        // A candidate missing from one search gets a null score on that side, e.g. an id found
        // only by kNN has lexical null and its vector score.
        records.forEach((id, m) -> candidates.add(new RecallCandidate(m, lexical.get(id), vector.get(id))));
        // A request half-life overrides only the decay setting of the default fusion config.
        FusionConfig cfg = req.decayHalfLifeDays() == null ? FusionConfig.defaults()
            : FusionConfig.defaults().withDecayHalfLifeDays(req.decayHalfLifeDays());
        Instant now = Instant.now();
        List<RecallHit> hits = new FusionRanker().rank(candidates, cfg, now);
        // Both searches can return up to k hits each, so the union may hold up to 2k candidates;
        // the ranked list is cut back to k.
        hits = hits.subList(0, Math.min(req.k(), hits.size()));
        for (RecallHit h : hits) {
            // Each returned memory is reindexed whole with lastUsedTime set to the ranking time,
            // so recall writes one document per hit.
            store.client().index(index, h.memory().id(), h.memory().toBuilder().lastUsedTime(now).build());
        }
        store.audit(org, AuditOp.RECALL, req.scope(), caller, null, hits.size());
        listener.onResponse(new MemoryRecallResponse(new RecallResult(hits, System.currentTimeMillis() - start)));
    }

    public void forget(VerifiedOrg caller, MemoryForgetRequest req, ActionListener<MemoryForgetResponse> listener) {
        String org = caller.org();
        // Deletes either every document a scoped search returns or the listed ids, honouring
        // pinnedExempt, and reports deleted and out-of-scope counts.
        String index = store.memoryIndex(caller);
        long deleted = 0;
        long notInScope = 0;
        // With no ids, only the first Store.BATCH documents of one scoped search are considered,
        // so a larger scope needs repeated calls.
        if (req.ids().isEmpty()) {
            for (Client.Hit h : store.search(index, Store.scoped(req.scope(), List.of(), List.of()),
                    0, Store.BATCH, null, null)) {
                if (!(req.pinnedExempt() && Boolean.TRUE.equals(h.source().get(MemoryRecord.PINNED)))) {
                    // Only deletes that report success are counted.
                    deleted += store.client().delete(index, h.id()) ? 1 : 0;
                }
            }
        } else {
            for (String id : req.ids()) {
                Map<String, Object> src = store.client().get(index, id);
                // A missing id or one outside the request scope is counted as notInScope and left
                // alone; an in-scope pinned id skipped by pinnedExempt counts in neither total.
                if (src == null || !Store.inScope(req.scope(), src)) {
                    notInScope++;
                } else if (!(req.pinnedExempt() && Boolean.TRUE.equals(src.get(MemoryRecord.PINNED)))) {
                    deleted += store.client().delete(index, id) ? 1 : 0;
                }
            }
        }
        // The audit names a target only when exactly one id was given.
        store.audit(org, AuditOp.FORGET, req.scope(), caller, req.ids().size() == 1 ? req.ids().get(0) : null, deleted);
        listener.onResponse(new MemoryForgetResponse(deleted, notInScope));
    }

    public void list(VerifiedOrg caller, MemoryListRequest req, ActionListener<MemoryListResponse> listener) {
        String org = caller.org();
        List<Object> tags = new ArrayList<>();
        // Each tag pair becomes a term filter on a tags subfield, e.g. {"team": "red"} filters
        // tags.team = "red", and all tag filters apply together with the scope.
        req.tags().forEach((k, v) -> tags.add(Store.term(MemoryRecord.TAGS + "." + k, v)));
        List<MemoryRecord> out = new ArrayList<>();
        // Newest memories first, paged by the request's from and size.
        for (Client.Hit h : store.search(store.memoryIndex(caller),
                Store.scoped(req.scope(), List.of(), tags), req.from(), req.size(), MemoryRecord.CREATED_TIME, "desc")) {
            out.add(MemoryRecord.fromSource(h.id(), h.source()));
        }
        store.audit(org, AuditOp.LIST, req.scope(), caller, null, out.size());
        listener.onResponse(new MemoryListResponse(out));
    }

    public void history(VerifiedOrg caller, MemoryHistoryRequest req, ActionListener<MemoryHistoryResponse> listener) {
        List<WorkingRecord> turns = new ArrayList<>();
        // Turns come oldest first so a page reads in conversation order.
        for (Client.Hit h : store.search(Store.workingIndex(caller.org()), Store.scoped(req.scope(), List.of(), List.of()),
                req.from(), req.size(), WorkingRecord.CREATED_TIME, "asc")) {
            turns.add(WorkingRecord.fromSource(h.id(), h.source()));
        }
        store.audit(caller.org(), AuditOp.HISTORY, req.scope(), caller, null, turns.size());
        listener.onResponse(new MemoryHistoryResponse(turns));
    }

    public void audit(VerifiedOrg caller, MemoryAuditRequest req, ActionListener<MemoryAuditResponse> listener) {
        List<AuditRecord> records = new ArrayList<>();
        // Newest audit entries first; reading the audit index writes no audit record of its own.
        for (Client.Hit h : store.search(Store.auditIndex(caller.org()), Store.scoped(req.scope(), List.of(), List.of()),
                req.from(), req.size(), AuditRecord.TIMESTAMP, "desc")) {
            records.add(AuditRecord.fromSource(h.id(), h.source()));
        }
        listener.onResponse(new MemoryAuditResponse(records));
    }

    public void rollup(VerifiedOrg caller, MemoryRollupRequest req, ActionListener<MemoryRollupResponse> listener)
            throws IOException {
        String org = caller.org();
        String index = store.memoryIndex(caller);
        // Cutoff in epoch milliseconds, e.g. olderThanDays 30 keeps only memories created more
        // than 30 days before now.
        long cutoff = Instant.now().minus(Duration.ofDays(req.olderThanDays())).toEpochMilli();
        // Takes at most Store.BATCH of the oldest matching memories, oldest first.
        List<Client.Hit> old = store.search(index, Store.scoped(req.scope(), List.of(),
                List.of(Map.of("range", Map.of(MemoryRecord.CREATED_TIME, Map.of("lt", cutoff))))),
            0, Store.BATCH, MemoryRecord.CREATED_TIME, "asc");
        // Pinned memories are dropped after the search, so the maxSources limit (50 when 0) counts
        // only unpinned ones and fewer than Store.BATCH may remain.
        old = old.stream().filter(h -> !Boolean.TRUE.equals(h.source().get(MemoryRecord.PINNED)))
            .limit(req.maxSources() == 0 ? 50 : req.maxSources()).toList();
        // With nothing to roll up, the audit records 0 and the response has no summary id or text.
        if (old.isEmpty()) {
            store.audit(org, AuditOp.ROLLUP, req.scope(), caller, null, 0);
            listener.onResponse(new MemoryRollupResponse(null, null, 0, List.of()));
            return;
        }
        List<String> ids = old.stream().map(Client.Hit::id).toList();
        List<String> texts = old.stream().map(h -> (String) h.source().get(MemoryRecord.MEMORY)).toList();
        // Fallback summary without an LLM, e.g. texts "a" and "b" give "a; b".
        String summary = String.join("; ", texts);
        if (llm != null) {
            List<Object> reply = OpParser.firstArray(ask(llm, ExtractionStrategy.summary().prompt(),
                String.join("\n", texts)));
            // The LLM reply is used only when its first element is a non-blank string; then every
            // element is joined with single spaces.
            if (reply != null && !reply.isEmpty() && reply.get(0) instanceof String s && !s.isBlank()) {
                summary = String.join(" ", reply.stream().map(String::valueOf).toList());
            }
        }
        // The summary is stored before any source is deleted, so a failure while storing it leaves
        // the sources in place.
        String summaryId = store(caller, MemoryRecord.builder().scope(req.scope()).memory(summary)
            .factType(FactType.SUMMARY).createdTime(Instant.now()).sourceIds(ids).build(), null, null);
        // Delete results are not checked; the response and audit count every selected source.
        ids.forEach(id -> store.client().delete(index, id));
        store.audit(org, AuditOp.ROLLUP, req.scope(), caller, summaryId, ids.size());
        listener.onResponse(new MemoryRollupResponse(summaryId, summary, ids.size(), ids));
    }

    public void drift(VerifiedOrg caller, MemoryDriftRequest req, ActionListener<MemoryDriftResponse> listener)
            throws IOException {
        String org = caller.org();
        EmbeddingSpec spec = store.effectiveSpec(org, caller.user());
        // Every anchor and the response are embedded, so drift refuses to run without a model.
        if (spec == null) {
            throw new IllegalArgumentException("drift needs an embedding model: set one with the org or model put");
        }
        // The scope key is the document id of this conversation's stored centroid in the drift
        // index.
        String key = req.scope().key();
        ConversationAnchors anchors = new ConversationAnchors();
        if (req.goal() != null && !req.goal().isBlank()) {
            anchors.goal(Anchor.of("goal", Anchor.Kind.GOAL, embeddings.embedText(org, spec, req.goal())));
        }
        // Constraint anchors are named by list position, e.g. the second constraint becomes
        // "constraint-1".
        for (int i = 0; i < req.constraints().size(); i++) {
            anchors.addConstraint(Anchor.of("constraint-" + i, Anchor.Kind.CONSTRAINT,
                embeddings.embedText(org, spec, req.constraints().get(i))));
        }
        Map<String, Object> stored = store.client().get(Store.DRIFT, key);
        // A stored non-empty centroid is rebuilt element by element from its number list together
        // with its stored count.
        if (stored != null && stored.get("centroid") instanceof List<?> c && !c.isEmpty()) {
            float[] centroid = new float[c.size()];
            for (int i = 0; i < centroid.length; i++) centroid[i] = ((Number) c.get(i)).floatValue();
            anchors.restoreCentroid(centroid, ((Number) stored.get("count")).longValue());
        }
        // Without a response the answer is the on-track signal and nothing is stored.
        DriftSignal signal = DriftSignal.onTrack();
        if (req.response() != null && !req.response().isBlank()) {
            float[] response = embeddings.embedText(org, spec, req.response());
            signal = new DriftMonitor().assess(anchors, response, DriftPolicy.defaults());
            // Only on-track responses are folded into the centroid and persisted, so off-topic
            // answers never shift it.
            if (signal.verdict() == DriftVerdict.ON_TRACK) {
                anchors.foldOnTopic(response);
                store.client().index(Store.DRIFT, key,
                    Map.of("centroid", anchors.centroid(), "count", anchors.centroidCount()));
            }
        }
        // Verdict names are lowercased with the root locale, e.g. ON_TRACK becomes "on_track"
        // whatever the default locale.
        listener.onResponse(new MemoryDriftResponse(signal.score(), signal.verdict().name().toLowerCase(Locale.ROOT),
            signal.needsIntervention(), signal.goalDistance(), signal.centroidDistance(), signal.novelty(),
            signal.nearestAnchorId(), signal.correctiveAnchorIds()));
    }

    /** Runs one completion and waits for its text; a null LLM is one that no setting names. */
    static String ask(LlmProvider llm, String system, String user) throws IOException {
        if (llm == null) {
            throw new IllegalStateException("no LLM is set: memory.llm.endpoint");
        }
        // Adapts the provider's callback to a future so the caller can block on the reply.
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        llm.complete(system, user, ActionListener.wrap(f::complete, f::completeExceptionally));
        try {
            // Blocks the calling thread with no timeout until the provider completes or fails the
            // future.
            return f.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (java.util.concurrent.ExecutionException e) {
            // Unwraps the execution wrapper so callers see the provider's own failure and message.
            throw new IOException(e.getCause().getMessage(), e.getCause());
        }
    }
}
