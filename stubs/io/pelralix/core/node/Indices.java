/*
 * Stand-in for the host node's indices (not the real host): documents kept in memory as JSON, and a
 * search over this query subset: match_all, term, terms, range, exists, bool, match (BM25) and knn
 * (cosine), then sort, from and size.
 */
package io.pelralix.core.node;

import io.pelralix.core.client.Client;
import io.pelralix.core.search.builder.SearchSourceBuilder;
import io.pelralix.core.xcontent.MediaTypeRegistry;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.core.xcontent.XContentParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Indices {

    private static final double K1 = 1.2;
    private static final double B = 0.75;

    /** A stored document: its JSON and the source parsed from it. */
    private record Doc(String json, Map<String, Object> source) {
    }

    private final Map<String, Map<String, Doc>> indices = new ConcurrentHashMap<>();

    public String index(String index, String id, Map<String, Object> source) {
        return put(index, id, json(b -> b.map(source)));
    }

    public String index(String index, String id, ToXContent doc) {
        return put(index, id, json(b -> doc.toXContent(b, ToXContent.EMPTY_PARAMS)));
    }

    private synchronized String put(String index, String id, String json) {
        String docId = id != null ? id : UUID.randomUUID().toString().replace("-", "");
        indices.computeIfAbsent(index, k -> new LinkedHashMap<>()).put(docId, new Doc(json, parse(json)));
        return docId;
    }

    public synchronized Map<String, Object> get(String index, String id) {
        Doc d = docs(index).get(id);
        return d == null ? null : parse(d.json());
    }

    public synchronized boolean delete(String index, String id) {
        return docs(index).remove(id) != null;
    }

    public synchronized Set<String> names() {
        return new TreeSet<>(indices.keySet());
    }

    public synchronized long docCount(String index) {
        return docs(index).size();
    }

    public synchronized long storeBytes(String index) {
        return docs(index).values().stream().mapToLong(d -> d.json().length()).sum();
    }

    public synchronized boolean deleteIndex(String index) {
        return indices.remove(index) != null;
    }

    public synchronized List<Client.Hit> search(String index, SearchSourceBuilder search) {
        Map<String, Doc> docs = docs(index);
        Scorer scorer = new Scorer(docs.values());
        List<Client.Hit> hits = new ArrayList<>();
        for (Map.Entry<String, Doc> e : docs.entrySet()) {
            Double score = scorer.score(search.query(), e.getValue().source());
            if (score != null) hits.add(new Client.Hit(e.getKey(), score.floatValue(), e.getValue().source()));
        }
        Comparator<Client.Hit> order = null;
        for (Map.Entry<String, String> s : search.sort().entrySet()) {
            Comparator<Client.Hit> c = s.getKey().equals("_score")
                ? Comparator.comparingDouble(Client.Hit::score)
                : (a, b) -> compareMissingLast(value(a.source(), s.getKey()), value(b.source(), s.getKey()));
            if ("desc".equalsIgnoreCase(s.getValue())) c = c.reversed();
            order = order == null ? c : order.thenComparing(c);
        }
        hits.sort(order != null ? order : Comparator.comparingDouble(Client.Hit::score).reversed());
        if (search.query().get("knn") instanceof Map<?, ?> knn) {
            for (Object spec : knn.values()) {
                if (spec instanceof Map<?, ?> m && m.get("k") instanceof Number k && hits.size() > k.intValue()) {
                    hits = new ArrayList<>(hits.subList(0, k.intValue()));
                }
            }
        }
        List<Client.Hit> page = new ArrayList<>();
        for (int i = search.from(); i < hits.size() && page.size() < search.size(); i++) {
            Client.Hit h = hits.get(i);
            page.add(new Client.Hit(h.id(), h.score(), parse(docs.get(h.id()).json())));
        }
        return page;
    }

    private Map<String, Doc> docs(String index) {
        return indices.getOrDefault(index, Map.of());
    }

    /** Scores a query on one source; null when it does not match. */
    private static final class Scorer {

        private final Collection<Doc> corpus;
        private final Map<String, Map<String, Integer>> docFreq = new HashMap<>();
        private final Map<String, Double> avgLength = new HashMap<>();
        private final Map<String, Integer> withField = new HashMap<>();

        Scorer(Collection<Doc> corpus) {
            this.corpus = corpus;
        }

        Double score(Map<String, Object> query, Map<String, Object> src) {
            if (query == null || query.isEmpty()) return 1.0;
            Map.Entry<String, Object> q = query.entrySet().iterator().next();
            Map<?, ?> body = q.getValue() instanceof Map<?, ?> m ? m : Map.of();
            switch (q.getKey()) {
                case "match_all":
                    return 1.0;
                case "term": {
                    Map.Entry<?, ?> f = first(body);
                    Object want = f.getValue() instanceof Map<?, ?> v ? v.get("value") : f.getValue();
                    return anyValue(value(src, (String) f.getKey()), v -> same(v, want)) ? 1.0 : null;
                }
                case "terms": {
                    Map.Entry<?, ?> f = first(body);
                    Collection<?> wanted = (Collection<?>) f.getValue();
                    return anyValue(value(src, (String) f.getKey()),
                        v -> wanted.stream().anyMatch(w -> same(v, w))) ? 1.0 : null;
                }
                case "range": {
                    Map.Entry<?, ?> f = first(body);
                    Map<?, ?> bounds = (Map<?, ?>) f.getValue();
                    return anyValue(value(src, (String) f.getKey()), v -> inRange(v, bounds)) ? 1.0 : null;
                }
                case "exists": {
                    Object v = value(src, (String) body.get("field"));
                    return v != null && !(v instanceof Collection<?> c && c.isEmpty()) ? 1.0 : null;
                }
                case "bool":
                    return bool(body, src);
                case "match": {
                    Map.Entry<?, ?> f = first(body);
                    Object text = f.getValue() instanceof Map<?, ?> v ? v.get("query") : f.getValue();
                    double s = bm25((String) f.getKey(), String.valueOf(text), src);
                    return s > 0 ? s : null;
                }
                case "knn": {
                    Map.Entry<?, ?> f = first(body);
                    Map<?, ?> spec = (Map<?, ?>) f.getValue();
                    if (spec.get("filter") instanceof Map<?, ?> filter && score(cast(filter), src) == null) return null;
                    return cosine((List<?>) spec.get("vector"), value(src, (String) f.getKey()));
                }
                default:
                    throw new IllegalArgumentException("unknown query [" + q.getKey() + "]");
            }
        }

        private Double bool(Map<?, ?> body, Map<String, Object> src) {
            double total = 0;
            for (Object q : clauses(body.get("must"))) {
                Double s = score(cast(q), src);
                if (s == null) return null;
                total += s;
            }
            for (Object q : clauses(body.get("filter"))) {
                if (score(cast(q), src) == null) return null;
            }
            for (Object q : clauses(body.get("must_not"))) {
                if (score(cast(q), src) != null) return null;
            }
            List<Object> should = clauses(body.get("should"));
            boolean anyShould = false;
            for (Object q : should) {
                Double s = score(cast(q), src);
                if (s != null) {
                    anyShould = true;
                    total += s;
                }
            }
            boolean onlyShould = body.get("must") == null && body.get("filter") == null;
            if (!should.isEmpty() && onlyShould && !anyShould) return null;
            return total == 0 ? 1.0 : total;
        }

        private double bm25(String field, String text, Map<String, Object> src) {
            Object v = value(src, field);
            if (v == null) return 0;
            List<String> doc = tokens(String.valueOf(v));
            Map<String, Integer> df = stats(field);
            int n = withField.get(field);
            double avg = avgLength.get(field);
            double score = 0;
            for (String term : new java.util.LinkedHashSet<>(tokens(text))) {
                long tf = doc.stream().filter(term::equals).count();
                if (tf == 0) continue;
                int d = df.getOrDefault(term, 0);
                double idf = Math.log(1 + (n - d + 0.5) / (d + 0.5));
                score += idf * tf * (K1 + 1) / (tf + K1 * (1 - B + B * doc.size() / avg));
            }
            return score;
        }

        private Map<String, Integer> stats(String field) {
            return docFreq.computeIfAbsent(field, f -> {
                Map<String, Integer> df = new HashMap<>();
                int n = 0;
                long length = 0;
                for (Doc d : corpus) {
                    Object v = value(d.source(), f);
                    if (v == null) continue;
                    List<String> t = tokens(String.valueOf(v));
                    n++;
                    length += t.size();
                    for (String term : new java.util.HashSet<>(t)) df.merge(term, 1, Integer::sum);
                }
                withField.put(f, n);
                avgLength.put(f, n == 0 ? 1.0 : Math.max(1.0, (double) length / n));
                return df;
            });
        }
    }

    private static Double cosine(List<?> query, Object field) {
        if (!(field instanceof List<?> vec) || vec.size() != query.size() || vec.isEmpty()) return null;
        double dot = 0, qq = 0, vv = 0;
        for (int i = 0; i < vec.size(); i++) {
            double a = ((Number) query.get(i)).doubleValue();
            double b = ((Number) vec.get(i)).doubleValue();
            dot += a * b;
            qq += a * a;
            vv += b * b;
        }
        return qq == 0 || vv == 0 ? 0.0 : dot / Math.sqrt(qq * vv);
    }

    static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        for (String t : text.toLowerCase(java.util.Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    /** The value under a dotted path such as {@code tags.topic}; a key holding dots is found as well. */
    static Object value(Map<?, ?> src, String path) {
        if (src.containsKey(path)) return src.get(path);
        int dot = path.indexOf('.');
        while (dot > 0) {
            if (src.get(path.substring(0, dot)) instanceof Map<?, ?> inner) {
                Object v = value(inner, path.substring(dot + 1));
                if (v != null) return v;
            }
            dot = path.indexOf('.', dot + 1);
        }
        return null;
    }

    private static boolean anyValue(Object v, java.util.function.Predicate<Object> test) {
        if (v instanceof Collection<?> c) return c.stream().anyMatch(test);
        return v != null && test.test(v);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) return x.doubleValue() == y.doubleValue();
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static boolean inRange(Object v, Map<?, ?> bounds) {
        for (Map.Entry<?, ?> e : bounds.entrySet()) {
            int c = compare(v, e.getValue());
            boolean ok = switch (String.valueOf(e.getKey())) {
                case "gt" -> c > 0;
                case "gte" -> c >= 0;
                case "lt" -> c < 0;
                case "lte" -> c <= 0;
                default -> true;
            };
            if (!ok) return false;
        }
        return true;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) return Double.compare(x.doubleValue(), y.doubleValue());
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static int compareMissingLast(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1;
        return compare(a, b);
    }

    private static Map.Entry<?, ?> first(Map<?, ?> body) {
        return body.entrySet().iterator().next();
    }

    private static List<Object> clauses(Object o) {
        if (o == null) return List.of();
        return o instanceof List<?> l ? new ArrayList<>(l) : List.of(o);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    private interface Render {
        void write(XContentBuilder b) throws IOException;
    }

    private static String json(Render render) {
        try (XContentBuilder b = MediaTypeRegistry.JSON.contentBuilder()) {
            render.write(b);
            return b.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, Object> parse(String json) {
        try (XContentParser p = new XContentParser(json)) {
            return p.mapOrdered();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
