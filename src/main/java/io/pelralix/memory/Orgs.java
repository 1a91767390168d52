/*
 * The org jobs: org and model settings, stats, usage, re-embed and relayout. An org's settings are
 * kept in memory-orgs, a user's model choice in memory-models, the relayout status in memory-jobs.
 */
package io.pelralix.memory;

import io.pelralix.common.action.ActionListener;
import io.pelralix.core.client.Client;
import io.pelralix.core.security.auth.VerifiedOrg;
import io.pelralix.memory.model.AuditOp;
import io.pelralix.memory.model.EmbeddingSpec;
import io.pelralix.memory.model.MemoryRecord;
import io.pelralix.memory.model.MemoryScope;
import io.pelralix.memory.provider.EmbeddingClient;
import io.pelralix.memory.transport.IndexUsage;
import io.pelralix.memory.transport.MemoryModelGetResponse;
import io.pelralix.memory.transport.MemoryModelPutRequest;
import io.pelralix.memory.transport.MemoryModelPutResponse;
import io.pelralix.memory.transport.MemoryOrgGetRequest;
import io.pelralix.memory.transport.MemoryOrgGetResponse;
import io.pelralix.memory.transport.MemoryOrgPutRequest;
import io.pelralix.memory.transport.MemoryOrgPutResponse;
import io.pelralix.memory.transport.MemoryReembedRequest;
import io.pelralix.memory.transport.MemoryReembedResponse;
import io.pelralix.memory.transport.MemoryRelayoutRequest;
import io.pelralix.memory.transport.MemoryRelayoutResponse;
import io.pelralix.memory.transport.MemoryStatsResponse;
import io.pelralix.memory.transport.MemoryUsageAllRequest;
import io.pelralix.memory.transport.MemoryUsageResponse;
import io.pelralix.memory.transport.OrgUsage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Orgs {

    /**
     * An empty scope, passed to the audit trail by the org-wide jobs reembed and relayout, which
     * act on no single user or agent.
     */
    private static final MemoryScope NO_SCOPE = MemoryScope.builder().build();

    private final Store store;
    private final EmbeddingClient embeddings;

    public Orgs(Store store, EmbeddingClient embeddings) {
        this.store = store;
        this.embeddings = embeddings;
    }

    public void putOrg(VerifiedOrg caller, MemoryOrgPutRequest req, ActionListener<MemoryOrgPutResponse> listener) {
        Map<String, Object> old = store.client().get(Store.ORGS, req.org());
        // A re-put keeps the first creation time: when a stored doc has a numeric created_at, it
        // is reused; otherwise, including for a new org, the current time is used.
        long createdAt = old != null && old.get(Store.CREATED_AT) instanceof Number n ? n.longValue() : System.currentTimeMillis();
        EmbeddingSpec spec = new EmbeddingSpec(req.provider(), req.model(), req.dimension(), req.endpoint(), req.region(),
            req.gcpProject(), req.gcpLocation(), req.azureApiVersion(), req.azureVisionModelVersion());
        // The document starts as the map the spec renders, so its fields are whatever
        // EmbeddingSpec.toXContent writes; allowed_models and created_at are then added beside
        // them.
        Map<String, Object> doc = new LinkedHashMap<>(Store.source(spec));
        List<Object> allowed = new ArrayList<>();
        for (EmbeddingSpec a : req.allowedModels()) {
            allowed.add(Store.source(a));
        }
        doc.put(Store.ALLOWED_MODELS, allowed);
        doc.put(Store.CREATED_AT, createdAt);
        store.client().index(Store.ORGS, req.org(), doc);
        String oldModel = old == null ? null : (String) old.get(EmbeddingSpec.MODEL);
        // A note is set only when a stored model exists and differs from the new one. For example,
        // old model "Ada-002" in org "acme" gives "memories of model [Ada-002] stay in
        // memory-acme-ada-002", since memoryIndex lowercases and keeps only a-z, 0-9, _ and -.
        String note = old != null && oldModel != null && !oldModel.equals(req.model())
            ? "memories of model [" + oldModel + "] stay in " + Store.memoryIndex(req.org(), oldModel)
                + " until re-embedded with from_model [" + oldModel + "]"
            : null;
        listener.onResponse(new MemoryOrgPutResponse(req.org(), req.model(), req.dimension(), createdAt, req.provider(),
            req.endpoint(), req.region(), req.gcpProject(), req.gcpLocation(), req.azureApiVersion(),
            req.azureVisionModelVersion(), note));
    }

    /** The named org, else the caller's; none when it has no settings. */
    public void getOrg(VerifiedOrg caller, MemoryOrgGetRequest req, ActionListener<MemoryOrgGetResponse> listener) {
        List<MemoryOrgGetResponse.OrgInfo> orgs = new ArrayList<>();
        // A null or blank requested org falls back to the caller's own org.
        String org = Store.org(caller, req.org());
        Map<String, Object> src = store.client().get(Store.ORGS, org);
        if (src != null) {
            EmbeddingSpec s = EmbeddingSpec.fromSource(src);
            // The cast assumes created_at is present and numeric, which putOrg always writes.
            orgs.add(new MemoryOrgGetResponse.OrgInfo(org, s.model(), s.dimension(),
                ((Number) src.get(Store.CREATED_AT)).longValue(), s.provider(), s.endpoint(), s.region(), s.gcpProject(),
                s.gcpLocation(), s.azureApiVersion(), s.azureVisionModelVersion()));
        }
        listener.onResponse(new MemoryOrgGetResponse(orgs));
    }

    public void putModel(VerifiedOrg caller, MemoryModelPutRequest req, ActionListener<MemoryModelPutResponse> listener) {
        // Only the caller's own org is used here; the request names no org.
        String org = caller.org();
        EmbeddingSpec orgSpec = store.orgSpec(org);
        List<String> allowed = allowedNames(org, orgSpec);
        if (!allowed.contains(req.model())) {
            // The check throws directly rather than calling listener.onFailure, so the listener
            // gets no response for a disallowed model.
            throw new IllegalArgumentException("model [" + req.model() + "] is not allowed for org [" + org
                + "]; allowed: " + allowed);
        }
        // The id org|user is the same key Store.userModel reads back.
        store.client().index(Store.MODELS, org + "|" + caller.user(), Map.of(EmbeddingSpec.MODEL, req.model()));
        // The dimension is read after the write, from the allowed entry merged over the org's
        // spec, so it reflects the newly chosen model.
        EmbeddingSpec spec = store.effectiveSpec(org, caller.user());
        listener.onResponse(new MemoryModelPutResponse(org, caller.user(), req.model(), spec.dimension()));
    }

    public void getModel(VerifiedOrg caller, MemoryOrgGetRequest req, ActionListener<MemoryModelGetResponse> listener) {
        String org = Store.org(caller, req.org());
        EmbeddingSpec spec = store.effectiveSpec(org, caller.user());
        // With no effective model, the response carries a null model and dimension 0, while still
        // listing the allowed names.
        listener.onResponse(new MemoryModelGetResponse(org, caller.user(), spec == null ? null : spec.model(),
            spec == null ? 0 : spec.dimension(), allowedNames(org, store.orgSpec(org))));
    }

    public void stats(VerifiedOrg caller, MemoryOrgGetRequest req, ActionListener<MemoryStatsResponse> listener) {
        EmbeddingSpec spec = store.effectiveSpec(Store.org(caller, req.org()), caller.user());
        if (spec == null) {
            // No effective model means lexical search only, with neither vectors nor vision.
            listener.onResponse(new MemoryStatsResponse("lexical", 0, false, false));
            return;
        }
        // The provider name is reported when set, otherwise the model; the last flag is true only
        // when an Azure vision model version is configured.
        listener.onResponse(new MemoryStatsResponse(spec.provider() != null ? spec.provider() : spec.model(),
            spec.dimension(), true, spec.azureVisionModelVersion() != null));
    }

    public void usage(VerifiedOrg caller, MemoryOrgGetRequest req, ActionListener<MemoryUsageResponse> listener) {
        // The full org list is passed so index ownership can be resolved among orgs whose names
        // prefix one another.
        listener.onResponse(new MemoryUsageResponse(List.of(orgUsage(Store.org(caller, req.org()), orgNames()))));
    }

    /** Every org, or the one named. */
    public void usageAll(VerifiedOrg caller, MemoryUsageAllRequest req, ActionListener<MemoryUsageResponse> listener) {
        List<OrgUsage> orgs = new ArrayList<>();
        List<String> known = orgNames();
        // A named org is reported alone, even when it is not among the known orgs.
        for (String org : req.org() != null ? List.of(req.org()) : known) {
            orgs.add(orgUsage(org, known));
        }
        listener.onResponse(new MemoryUsageResponse(orgs));
    }

    private OrgUsage orgUsage(String org, List<String> known) {
        EmbeddingSpec orgSpec = store.orgSpec(org);
        List<String> models = new ArrayList<>(allowedNames(org, orgSpec));
        List<IndexUsage> indices = new ArrayList<>();
        long docs = 0;
        long bytes = 0;
        for (String index : store.client().indexNames()) {
            // Example: with orgs "acme" and "acme-eu", the index memory-acme-eu-working starts
            // with both bases; owner picks the longer name "acme-eu", so acme's usage skips it.
            if (!org.equals(owner(index, known, org))) {
                continue;
            }
            // rest is what follows "memory-<org>-". For the bare index memory-acme it is "", and
            // for memory-acme-working it is "working".
            String rest = index.length() == ("memory-" + org).length() ? "" : index.substring(("memory-" + org).length() + 1);
            String kind = switch (rest) {
                case "working", "audit", "conversations", "messages" -> rest;
                default -> "memory";
            };
            String model = null;
            // Only model indices get a model name; the bare memory-<org> index stays modelless.
            if (kind.equals("memory") && !rest.isEmpty()) {
                // The sanitized suffix is mapped back to an allowed model's own spelling:
                // memory-acme-ada-002 reports "Ada-002". If no allowed model matches, the raw
                // suffix is reported.
                model = models.stream().filter(m -> Store.memoryIndex(org, m).equals(index)).findFirst().orElse(rest);
            }
            IndexUsage u = new IndexUsage(index, kind, model, store.client().docCount(index), store.client().storeBytes(index));
            indices.add(u);
            docs += u.docs();
            bytes += u.storeBytes();
        }
        // The document and byte totals cover only the indices kept above; embedding usage comes
        // from the embedding client per org.
        return new OrgUsage(org, indices, docs, bytes, embeddings.usage(org));
    }

    /** The org an index belongs to: the longest org name that prefixes it. */
    private static String owner(String index, List<String> known, String org) {
        String best = null;
        List<String> orgs = new ArrayList<>(known);
        // The org itself is added so that an org missing from the known list still owns its
        // indices.
        orgs.add(org);
        for (String o : orgs) {
            String base = "memory-" + o;
            // The base must match exactly or be followed by "-", so memory-acmex never counts as
            // acme's. If no name fits, null is returned and the caller skips the index.
            if ((index.equals(base) || index.startsWith(base + "-")) && (best == null || o.length() > best.length())) {
                best = o;
            }
        }
        return best;
    }

    public void reembed(VerifiedOrg caller, MemoryReembedRequest req, ActionListener<MemoryReembedResponse> listener)
            throws IOException {
        String org = req.org();
        EmbeddingSpec spec = store.orgSpec(org);
        // Re-embedding targets the org's own model, not a user's chosen model.
        if (spec == null || spec.model() == null) {
            throw new IllegalArgumentException("org [" + org + "] has no embedding model to re-embed into");
        }
        // A null fromModel names the bare memory-<org> index.
        String from = Store.memoryIndex(org, req.fromModel());
        String to = Store.memoryIndex(org, spec.model());
        // One more hit than BATCH is requested, only to learn whether the source holds more than
        // one call processes.
        List<Client.Hit> hits = store.search(from, Map.of("match_all", Map.of()), 0, Store.BATCH + 1, null, null);
        boolean truncated = hits.size() > Store.BATCH;
        long migrated = 0;
        for (Client.Hit h : hits.subList(0, Math.min(Store.BATCH, hits.size()))) {
            MemoryRecord r = MemoryRecord.fromSource(h.id(), h.source());
            // Each memory's text is embedded again with the org's spec, and the stored model and
            // dimension come from the new vector.
            float[] v = embeddings.embedText(org, spec, r.memory());
            store.client().index(to, h.id(), r.withEmbedding(v, spec.model(), v.length));
            // Per-document deletion is skipped when source and target are the same index, because
            // the write above already replaced the document in place.
            if (req.dropSource() && !from.equals(to)) {
                store.client().delete(from, h.id());
            }
            migrated++;
        }
        // The source index is deleted only when every document fit in this call; because of
        // short-circuiting, deleteIndex is not even called otherwise.
        boolean dropped = req.dropSource() && !truncated && !from.equals(to) && store.client().deleteIndex(from);
        store.audit(org, AuditOp.REEMBED, NO_SCOPE, caller, from, migrated);
        listener.onResponse(new MemoryReembedResponse(org, req.fromModel(), spec.model(), migrated, dropped, truncated));
    }

    /** Moves the org's documents of the shared memory index to its current index. */
    public void relayout(VerifiedOrg caller, MemoryRelayoutRequest req, ActionListener<MemoryRelayoutResponse> listener) {
        String org = req.org();
        // The target is the org's current model index, ignoring any user choice.
        String to = store.memoryIndex(org, store.orgSpec(org));
        // All matching hits are fetched, but only BATCH are moved; the rest are counted as
        // remaining for a later call.
        List<Client.Hit> hits = store.search(Store.SHARED_MEMORY, Store.term(MemoryScope.TENANT, org), 0,
            Integer.MAX_VALUE, null, null);
        long migrated = 0;
        for (Client.Hit h : hits.subList(0, Math.min(Store.BATCH, hits.size()))) {
            store.client().index(to, h.id(), h.source());
            // Copying before deleting means a failure between the two steps leaves the document in
            // both indices rather than in neither.
            store.client().delete(Store.SHARED_MEMORY, h.id());
            migrated++;
        }
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("org", org);
        status.put("state", "done");
        status.put("from_index", Store.SHARED_MEMORY);
        status.put("to_index", to);
        status.put("migrated", migrated);
        // Example: 12,000 hits move 10,000, leaving remaining at 2,000 and truncated true.
        status.put("remaining", hits.size() - migrated);
        status.put("already_current", hits.isEmpty());
        status.put("truncated", hits.size() > migrated);
        status.put("updated_at", System.currentTimeMillis());
        // One status document per org, keyed relayout|<org>; each run overwrites it, and
        // relayoutStatus reads the same key.
        store.client().index(Store.JOBS, "relayout|" + org, status);
        store.audit(org, AuditOp.RELAYOUT, NO_SCOPE, caller, to, migrated);
        listener.onResponse(new MemoryRelayoutResponse(status));
    }

    public void relayoutStatus(VerifiedOrg caller, MemoryRelayoutRequest req,
                               ActionListener<MemoryRelayoutResponse> listener) {
        Map<String, Object> status = store.client().get(Store.JOBS, "relayout|" + req.org());
        // When the org has never been relaid out, the reported state is "none".
        listener.onResponse(new MemoryRelayoutResponse(status != null ? status : Map.of("org", req.org(), "state", "none")));
    }

    /** The orgs with settings, and those that have acted (each action writes to the org's audit index). */
    private List<String> orgNames() {
        // A sorted set removes duplicates between the two sources and orders the names.
        java.util.TreeSet<String> names = new java.util.TreeSet<>();
        // Only the first BATCH org settings documents are read.
        for (Client.Hit h : store.search(Store.ORGS, Map.of("match_all", Map.of()), 0, Store.BATCH, null, null)) {
            names.add(h.id());
        }
        for (String index : store.client().indexNames()) {
            if (index.startsWith("memory-") && index.endsWith("-audit")) {
                // The org name is recovered from its audit index name, for example
                // memory-acme-audit gives "acme".
                names.add(index.substring("memory-".length(), index.length() - "-audit".length()));
            }
        }
        return new ArrayList<>(names);
    }

    /** The org's model and its allowed models. */
    private List<String> allowedNames(String org, EmbeddingSpec orgSpec) {
        List<String> names = new ArrayList<>();
        // The org's own model comes first, then allowed models in stored order; duplicates and
        // entries without a model are skipped.
        if (orgSpec != null && orgSpec.model() != null) {
            names.add(orgSpec.model());
        }
        for (EmbeddingSpec a : store.allowedModels(org)) {
            if (a.model() != null && !names.contains(a.model())) {
                names.add(a.model());
            }
        }
        return names;
    }
}
