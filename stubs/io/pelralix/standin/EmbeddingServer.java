/*
 * Stand-in for an embeddings service (not a real model): POST /v1/embeddings with
 * {model, dimensions, input:[text | {image, mime}]} answers {data:[{embedding}], usage:{total_tokens}}.
 * A text's vector is its hashed word features (each word and its letter trigrams) folded into
 * `dimensions` buckets; an image's is its hashed bytes; both L2-normalised.
 */
package io.pelralix.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EmbeddingServer extends JsonServer {

    public EmbeddingServer() throws IOException {
        super("/v1/embeddings");
    }

    @Override
    protected Map<String, Object> answer(Map<String, Object> request) {
        int dims = request.get("dimensions") instanceof Number n && n.intValue() > 0 ? n.intValue() : 256;
        List<Object> data = new ArrayList<>();
        long tokens = 0;
        for (Object input : (List<?>) request.get("input")) {
            float[] v = new float[dims];
            if (input instanceof Map<?, ?> image) {
                byte[] bytes = Base64.getMimeDecoder().decode(String.valueOf(image.get("image")));
                for (int i = 0; i < bytes.length; i += 4) {
                    add(v, new String(bytes, i, Math.min(4, bytes.length - i), StandardCharsets.ISO_8859_1), 1f);
                }
                tokens += 1;
            } else {
                for (String word : String.valueOf(input).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                    if (word.isEmpty()) continue;
                    tokens++;
                    add(v, "w:" + word, 1f);
                    String padded = "<" + word + ">";
                    for (int i = 0; i + 3 <= padded.length(); i++) add(v, "t:" + padded.substring(i, i + 3), 0.5f);
                }
            }
            double norm = 0;
            for (float f : v) norm += f * f;
            List<Float> out = new ArrayList<>(dims);
            for (float f : v) out.add(norm == 0 ? 0f : (float) (f / Math.sqrt(norm)));
            data.add(Map.of("embedding", out));
        }
        return Map.of("data", data, "usage", Map.of("total_tokens", tokens));
    }

    private static void add(float[] v, String feature, float weight) {
        int h = feature.hashCode() * 0x9E3779B1;
        v[Math.floorMod(h, v.length)] += (h >>> 31) == 0 ? weight : -weight;
    }
}
