/*
 * Validates a learn request body, given as a map of decoded JSON values, and builds a
 * MemoryLearnRequest from it. parse checks every top-level key against TOP, turns each documents
 * entry into a LearnDocument and the source object into an IndexSource, and then reads the scope
 * and the scalar options. The documents entries and the source object each have their own key
 * whitelist. Every structural problem is an IllegalArgumentException whose message names the path
 * at fault, such as [documents][2][facts]. Only absent values fall back to defaults.
 */
package io.pelralix.memory.learn;

import io.pelralix.memory.curate.CurateOp;
import io.pelralix.memory.model.MemoryScope;
import io.pelralix.memory.transport.MemoryLearnRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parses the body of a learn request into a {@link MemoryLearnRequest}. Structural
 * rules - unknown fields rejected, lists versus objects, the index source whitelist -
 * live here.
 */
public final class LearnRequests {

    private LearnRequests() {}

    /**
     * Allowed top-level keys. The scope fields are listed here because scope() reads them from the
     * body itself when no scope object is given.
     */
    private static final java.util.Set<String> TOP = java.util.Set.of("scope", "tenant",
            "namespace", "agent", "session", "user", "documents", "source", "profile",
            "job_id", "dry_run", "wait_for_completion", "reference_date");
    /**
     * Allowed keys inside each documents entry; document() checks this before reading any field.
     */
    private static final java.util.Set<String> DOC = java.util.Set.of("id", "title",
            "from", "as_of", "text", "mime_type", "content_base64", "facts",
            "observations");
    /**
     * Allowed keys inside source, checked the same way by source().
     */
    private static final java.util.Set<String> SOURCE = java.util.Set.of("index", "ids",
            "query", "text_field", "title_field", "from_field", "date_field",
            "mime_field", "facts_field", "observations_field", "size");

    /** The default {@code source.size}. */
    public static final int DEFAULT_SOURCE_SIZE = 1000;

    /**
     * Fails on the first key not in TOP, so a typo such as dryrun is reported, not ignored.
     * documents and source are optional and stay null when absent or JSON null. A present but
     * empty documents list yields an empty list, not null. The counter passed to document() starts
     * at 0 and appears only in error messages. dry_run defaults to false and wait_for_completion
     * to true. profile, job_id and reference_date pass through as text or null.
     */
    @SuppressWarnings("unchecked")
    public static MemoryLearnRequest parse(Map<String, Object> body) {
        for (String k : body.keySet()) {
            if (!TOP.contains(k)) {
                throw new IllegalArgumentException("learn does not take [" + k + "]");
            }
        }
        List<LearnDocument> docs = null;
        if (body.get("documents") != null) {
            if (!(body.get("documents") instanceof List<?>)) {
                throw new IllegalArgumentException("[documents] must be a list");
            }
            docs = new ArrayList<>();
            int i = 0;
            for (Object o : (List<Object>) body.get("documents")) {
                docs.add(document(o, i++));
            }
        }
        IndexSource source = body.get("source") == null ? null : source(body.get("source"));
        return new MemoryLearnRequest(scope(body), docs, source,
                str(body.get("profile")), str(body.get("job_id")),
                bool(body.get("dry_run"), false),
                bool(body.get("wait_for_completion"), true),
                str(body.get("reference_date")));
    }

    /** {@code scope} rides either as an object or as top-level {@code tenant} etc. */
    @SuppressWarnings("unchecked")
    private static MemoryScope scope(Map<String, Object> body) {
        // When scope is not a map (absent, null or any other value), the body itself is read, so
        // {tenant: a} and {scope: {tenant: a}} give the same scope. A non-map scope is not
        // rejected, and keys inside a scope map are not whitelisted.
        Object s = body.get("scope");
        Map<String, Object> m = (s instanceof Map<?, ?>) ? (Map<String, Object>) s : body;
        return MemoryScope.builder()
                .tenant(str(m.get("tenant"))).namespace(str(m.get("namespace")))
                .agent(str(m.get("agent"))).session(str(m.get("session")))
                .user(str(m.get("user"))).build();
    }

    /**
     * Scalar fields are converted to text, so a numeric id 7 becomes the text 7. facts and
     * observations default to empty lists, never null.
     */
    @SuppressWarnings("unchecked")
    private static LearnDocument document(Object o, int i) {
        if (!(o instanceof Map<?, ?> raw)) {
            throw new IllegalArgumentException("[documents][" + i + "] must be an object");
        }
        Map<String, Object> m = (Map<String, Object>) raw;
        for (String k : m.keySet()) {
            if (!DOC.contains(k)) {
                throw new IllegalArgumentException(
                        "[documents][" + i + "] does not take [" + k + "]");
            }
        }
        List<CurateOp> facts = new ArrayList<>();
        // Every fact must be a map with string text and kind. One bad entry rejects the whole
        // request instead of being skipped. Each valid entry becomes a CurateOp.add.
        if (m.get("facts") instanceof List<?> l) {
            for (Object f : l) {
                if (f instanceof Map<?, ?> fm && fm.get("text") instanceof String t
                        && fm.get("kind") instanceof String k) {
                    facts.add(CurateOp.add(t, k));
                } else {
                    throw new IllegalArgumentException(
                            "[documents][" + i + "][facts] entries need [text] and [kind]");
                }
            }
        } else if (m.get("facts") != null) {
            throw new IllegalArgumentException("[documents][" + i + "][facts] must be a list");
        }
        List<Map<String, Object>> obs = new ArrayList<>();
        if (m.get("observations") instanceof List<?> l) {
            for (Object x : l) {
                // Only a string type is needed here; the other fields are checked later against
                // the profile. The entry is copied into a separate LinkedHashMap, so its key order
                // is kept.
                if (x instanceof Map<?, ?> xm && xm.get("type") instanceof String) {
                    obs.add(new java.util.LinkedHashMap<String, Object>(
                            (Map<String, Object>) xm));
                } else {
                    throw new IllegalArgumentException("[documents][" + i
                            + "][observations] entries must be objects with a [type]");
                }
            }
        } else if (m.get("observations") != null) {
            throw new IllegalArgumentException(
                    "[documents][" + i + "][observations] must be a list");
        }
        return new LearnDocument(str(m.get("id")), str(m.get("title")), str(m.get("from")),
                str(m.get("as_of")), str(m.get("text")), str(m.get("mime_type")),
                str(m.get("content_base64")), facts, obs);
    }

    /**
     * ids values are converted one by one with String.valueOf, so [1, "a"] becomes ["1", "a"].
     */
    @SuppressWarnings("unchecked")
    private static IndexSource source(Object o) {
        if (!(o instanceof Map<?, ?> raw)) {
            throw new IllegalArgumentException("[source] must be an object");
        }
        Map<String, Object> m = (Map<String, Object>) raw;
        for (String k : m.keySet()) {
            if (!SOURCE.contains(k)) {
                throw new IllegalArgumentException("[source] does not take [" + k + "]");
            }
        }
        List<String> ids = new ArrayList<>();
        if (m.get("ids") instanceof List<?> l) {
            for (Object x : l) {
                ids.add(String.valueOf(x));
            }
        } else if (m.get("ids") != null) {
            throw new IllegalArgumentException("[source][ids] must be a list");
        }
        String query = null;
        // query must be an object, for example a string query is rejected, and it is stored as
        // JSON text, not as a map.
        if (m.get("query") instanceof Map<?, ?> q) {
            // The filter query arrives as an untyped map - serialise it to JSON.
            try (io.pelralix.core.xcontent.XContentBuilder b =
                    io.pelralix.core.xcontent.MediaTypeRegistry.JSON.contentBuilder()) {
                b.map(q);
                query = b.toString();
            } catch (java.io.IOException e) {
                // Wraps the builder's checked IOException, so parse throws no checked exceptions.
                throw new java.io.UncheckedIOException(e);
            }
        } else if (m.get("query") != null) {
            throw new IllegalArgumentException("[source][query] must be a query object");
        }
        // A malformed size is rejected rather than replaced by the default.
        int size = DEFAULT_SOURCE_SIZE;
        // size is parsed from its text form, so 50 and "50" both give 50, while 50.0 fails because
        // Integer.parseInt rejects "50.0". Zero and negative values pass this check.
        if (m.get("size") != null) {
            try {
                size = Integer.parseInt(String.valueOf(m.get("size")));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("[source][size] must be an integer");
            }
        }
        return new IndexSource(str(m.get("index")), ids, query,
                str(m.get("text_field")), str(m.get("title_field")), str(m.get("from_field")),
                str(m.get("date_field")), str(m.get("mime_field")),
                str(m.get("facts_field")), str(m.get("observations_field")), size);
    }

    /**
     * Null stays null. Any other value becomes its text form, so a number or boolean is accepted
     * where text is expected.
     */
    private static String str(Object o) { return o == null ? null : String.valueOf(o); }

    /** Parses a boolean strictly: only {@code true} or {@code false}, case-insensitively;
     *  anything else is rejected rather than silently taking the default. */
    private static boolean bool(Object o, boolean dflt) {
        // A string is trimmed first, so " TRUE " counts as true. The error message shows the value
        // but not the field it came from.
        if (o == null) return dflt;
        if (o instanceof Boolean b) return b;
        String s = String.valueOf(o).trim();
        if ("true".equalsIgnoreCase(s)) return true;
        if ("false".equalsIgnoreCase(s)) return false;
        throw new IllegalArgumentException("expected true or false, got [" + s + "]");
    }
}
