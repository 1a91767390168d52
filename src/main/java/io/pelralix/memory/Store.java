/*
 * The plug-in's view of the node's indices: which index holds what for an org, the scope filter,
 * the audit trail, and the caller's effective embedding model. Shared by every action family.
 */
package io.pelralix.memory;

import io.pelralix.core.client.Client;
import io.pelralix.core.search.builder.SearchSourceBuilder;
import io.pelralix.core.security.auth.VerifiedOrg;
import io.pelralix.memory.model.AuditOp;
import io.pelralix.memory.model.AuditRecord;
import io.pelralix.memory.model.EmbeddingSpec;
import io.pelralix.memory.model.MemoryRecord;
import io.pelralix.memory.model.MemoryScope;

import io.pelralix.core.xcontent.MediaTypeRegistry;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.memory.curate.OpParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Store {

    public static final String ORGS = "memory-orgs";
    public static final String MODELS = "memory-models";
    public static final String PROFILES = "memory-profiles";
    public static final String JOBS = "memory-jobs";
    public static final String LEDGER = "memory-ledger";
    public static final String DRIFT = "memory-drift";
    /** The older shared layout, read only by relayout and backfill. */
    public static final String SHARED_MEMORY = "memory";
    public static final String SHARED_CONVERSATIONS = "memory-conversations";
    public static final String SHARED_MESSAGES = "memory-messages";
    /** Fields of an org's settings beside its EmbeddingSpec. */
    public static final String ALLOWED_MODELS = "allowed_models";
    public static final String CREATED_AT = "created_at";
    /** Most documents one call handles. */
    public static final int BATCH = 10_000;

    private final Client client;

    public Store(Client client) {
        this.client = client;
    }

    public Client client() {
        return client;
    }

    /** The org a request names, else the caller's. */
    public static String org(VerifiedOrg caller, String requested) {
        return requested != null && !requested.isBlank() ? requested : caller.org();
    }

    /** The org's memory index for memories embedded with {@code model}, or without a model. */
    public static String memoryIndex(String org, String model) {
        if (model == null) {
            return "memory-" + org;
        }
        return "memory-" + org + "-" + model.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "-");
    }

    public static String workingIndex(String org) {
        return "memory-" + org + "-working";
    }

    public static String auditIndex(String org) {
        return "memory-" + org + "-audit";
    }

    public static String conversationsIndex(String org) {
        return "memory-" + org + "-conversations";
    }

    public static String messagesIndex(String org) {
        return "memory-" + org + "-messages";
    }

    /** One term per present scope field. */
    public static List<Object> scopeFilter(MemoryScope scope) {
        List<Object> filter = new ArrayList<>();
        scope.presentFields().forEach((k, v) -> filter.add(term(k, v)));
        return filter;
    }

    public static Map<String, Object> term(String field, Object value) {
        return Map.of("term", Map.of(field, value));
    }

    /** A bool query of {@code must} clauses under the scope filter and {@code extra} filters. */
    public static Map<String, Object> scoped(MemoryScope scope, List<Object> must, List<Object> extra) {
        List<Object> filter = scopeFilter(scope);
        filter.addAll(extra);
        return Map.of("bool", Map.of("must", must, "filter", filter));
    }

    /** The map a value's own toXContent renders. */
    public static Map<String, Object> source(ToXContent value) {
        try (XContentBuilder b = MediaTypeRegistry.JSON.contentBuilder()) {
            value.toXContent(b, ToXContent.EMPTY_PARAMS);
            return OpParser.parseObject(b.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A vector as a list, the form a query and a source hold. */
    public static List<Float> vector(float[] v) {
        List<Float> out = new ArrayList<>(v.length);
        for (float f : v) out.add(f);
        return out;
    }

    /** True when every present field of {@code scope} has the same value in the source. */
    public static boolean inScope(MemoryScope scope, Map<String, Object> src) {
        return scope.presentFields().entrySet().stream().allMatch(e -> e.getValue().equals(src.get(e.getKey())));
    }

    public List<Client.Hit> search(String index, Map<String, Object> query, int from, int size,
                                   String sortField, String order) {
        SearchSourceBuilder s = new SearchSourceBuilder().query(query).from(from).size(size);
        if (sortField != null) {
            s.sort(sortField, order);
        }
        return client.search(index, s);
    }

    /** The scope's memories in the index by id, oldest first. */
    public Map<String, MemoryRecord> records(String index, MemoryScope scope) {
        Map<String, MemoryRecord> out = new LinkedHashMap<>();
        for (Client.Hit h : search(index, scoped(scope, List.of(), List.of()), 0, BATCH, MemoryRecord.CREATED_TIME, "asc")) {
            out.put(h.id(), MemoryRecord.fromSource(h.id(), h.source()));
        }
        return out;
    }

    /** Writes one audit record to the org's audit index. */
    public void audit(String org, AuditOp op, MemoryScope scope, VerifiedOrg caller, String targetId, long count) {
        audit(org, op, scope, caller, targetId, count, AuditRecord.OUTCOME_OK, null);
    }

    public void audit(String org, AuditOp op, MemoryScope scope, VerifiedOrg caller, String targetId, long count,
                      String outcome, String note) {
        client.index(auditIndex(org), null,
            new AuditRecord(null, op, scope, caller.user(), targetId, count, outcome, note, Instant.now()));
    }

    /** The org's stored spec, or null. */
    public EmbeddingSpec orgSpec(String org) {
        Map<String, Object> src = client.get(ORGS, org);
        return src == null ? null : EmbeddingSpec.fromSource(src);
    }

    /** The allowed model entries stored with the org. */
    @SuppressWarnings("unchecked")
    public List<EmbeddingSpec> allowedModels(String org) {
        Map<String, Object> src = client.get(ORGS, org);
        List<EmbeddingSpec> out = new ArrayList<>();
        if (src != null && src.get(ALLOWED_MODELS) instanceof List<?> l) {
            for (Object o : l) {
                if (o instanceof Map<?, ?> m) out.add(EmbeddingSpec.fromSource((Map<String, Object>) m));
            }
        }
        return out;
    }

    /** The model the user chose, or null. */
    public String userModel(String org, String user) {
        Map<String, Object> src = client.get(MODELS, org + "|" + user);
        return src == null ? null : (String) src.get(EmbeddingSpec.MODEL);
    }

    /**
     * The caller's effective spec: the user's model (its allowed spec merged over the org's spec)
     * else the org's; null when no model is set, which means lexical only.
     */
    public EmbeddingSpec effectiveSpec(String org, String user) {
        EmbeddingSpec orgSpec = orgSpec(org);
        if (orgSpec == null) {
            return null;
        }
        String chosen = userModel(org, user);
        EmbeddingSpec spec = orgSpec;
        if (chosen != null) {
            spec = allowedModels(org).stream().filter(a -> chosen.equals(a.model())).findFirst()
                .orElse(new EmbeddingSpec(null, chosen, 0, null, null, null, null, null, null)).merge(orgSpec);
        }
        return spec.model() == null ? null : spec;
    }

    /** The index the caller's memories go to under its effective model. */
    public String memoryIndex(String org, EmbeddingSpec spec) {
        return memoryIndex(org, spec == null ? null : spec.model());
    }

    /** The caller's memory index under its effective model. */
    public String memoryIndex(VerifiedOrg caller) {
        return memoryIndex(caller.org(), effectiveSpec(caller.org(), caller.user()));
    }
}
