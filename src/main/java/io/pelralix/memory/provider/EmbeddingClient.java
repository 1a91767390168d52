/*
 * Turns text or an image into a vector through the embeddings endpoint of an EmbeddingSpec, and
 * counts its calls for usage per org and (model, provider, egress kind, destination host,
 * left_trust_boundary): calls, items, tokens and bytes sent.
 */
package io.pelralix.memory.provider;

import io.pelralix.memory.model.EmbeddingSpec;
import io.pelralix.memory.transport.EmbeddingUsageRow;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EmbeddingClient {

    /**
     * Counter key. Record equality makes every call with the same org, model, provider, host and
     * boundary flag add to one shared counter array.
     */
    private record Key(String org, String model, String provider, String destination, boolean leftBoundary) {
    }

    /** The MIME type of an image sent without one. */
    public static final String DEFAULT_IMAGE_MIME = "image/png";

    /**
     * Each array holds four running totals: [0] calls, [1] items, [2] tokens, [3] request bytes.
     * Every call sends exactly one input, so [0] and [1] always rise together.
     */
    private final Map<Key, long[]> counters = new ConcurrentHashMap<>();

    public float[] embedText(String org, EmbeddingSpec spec, String text) throws IOException {
        return embed(org, spec, text);
    }

    public float[] embedImage(String org, EmbeddingSpec spec, String image, String mime) throws IOException {
        // A null mime falls back to DEFAULT_IMAGE_MIME, so the service always receives both the
        // image and mime fields.
        return embed(org, spec, Map.of("image", image, "mime", mime == null ? DEFAULT_IMAGE_MIME : mime));
    }

    private float[] embed(String org, EmbeddingSpec spec, Object input) throws IOException {
        // This check runs before any request is built, so a model without an endpoint sends
        // nothing and counts nothing.
        if (spec.endpoint() == null) {
            throw new IllegalStateException("model [" + spec.model() + "] has no endpoint");
        }
        String json = JsonHttp.json(Map.of("model", spec.model(), "dimensions", spec.dimension(),
            "input", List.of(input)));
        Map<String, Object> reply = JsonHttp.post(spec.endpoint() + "/v1/embeddings", json);
        // The reply must hold a non-empty data list whose first entry has an embedding list of
        // numbers. Any other shape fails here with a runtime exception, before the counters are
        // touched.
        List<?> values = (List<?>) ((Map<?, ?>) ((List<?>) reply.get("data")).get(0)).get("embedding");
        float[] v = new float[values.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = ((Number) values.get(i)).floatValue();
        }
        // A reply without usage, or without a numeric total_tokens, adds 0 tokens, but the call
        // itself is still counted.
        long tokens = reply.get("usage") instanceof Map<?, ?> u && u.get("total_tokens") instanceof Number n
            ? n.longValue() : 0;
        String host = URI.create(spec.endpoint()).getHost();
        // computeIfAbsent is atomic, so concurrent first calls on one key share a single array.
        // The synchronized block is still needed because the array's increments are not atomic.
        long[] c = counters.computeIfAbsent(
            new Key(org, spec.model(), spec.provider(), host, !loopback(host)), k -> new long[4]);
        synchronized (c) {
            c[0]++;
            c[1]++;
            c[2] += tokens;
            // Bytes are the UTF-8 length of the JSON body only, so "é" counts as 2. Headers are
            // not included.
            c[3] += json.getBytes(StandardCharsets.UTF_8).length;
        }
        return v;
    }

    /**
     * Each call resolves the host by name. A host that cannot be resolved throws
     * UnknownHostException, an IOException, and is then counted as having left the trust boundary.
     */
    private static boolean loopback(String host) {
        try {
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    /** The org's counters, one row per model, provider and destination. */
    public List<EmbeddingUsageRow> usage(String org) {
        List<EmbeddingUsageRow> rows = new ArrayList<>();
        // Scans every key of every org. Rows come back in the map's iteration order, and the
        // egress kind is always "embedding".
        counters.forEach((k, c) -> {
            if (k.org().equals(org)) {
                rows.add(new EmbeddingUsageRow(k.model(), k.provider(), "embedding", k.destination(),
                    k.leftBoundary(), c[0], c[1], c[2], c[3]));
            }
        });
        return rows;
    }
}
