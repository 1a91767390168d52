/*
 * Posts a JSON object to an outside service and reads the JSON object it answers, through the
 * host's XContent API. Used by the embedding client and the LLM provider.
 */
package io.pelralix.memory.provider;

import io.pelralix.core.xcontent.DeprecationHandler;
import io.pelralix.core.xcontent.MediaTypeRegistry;
import io.pelralix.core.xcontent.NamedXContentRegistry;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.core.xcontent.XContentParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

final class JsonHttp {

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private JsonHttp() {
    }

    /** The request body as JSON text. */
    static String json(Map<String, Object> body) throws IOException {
        try (XContentBuilder b = MediaTypeRegistry.JSON.contentBuilder()) {
            return b.map(body).toString();
        }
    }

    /** Posts {@code json} to {@code url}; a status other than 2xx is an error. */
    static Map<String, Object> post(String url, String json) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(60))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json))
            .build();
        HttpResponse<String> response;
        try {
            response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted calling " + url, e);
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException(url + " answered " + response.statusCode() + ": " + response.body());
        }
        try (XContentParser p = MediaTypeRegistry.JSON.xContent().createParser(
                NamedXContentRegistry.EMPTY, DeprecationHandler.IGNORE_DEPRECATIONS, response.body())) {
            return p.mapOrdered();
        }
    }
}
