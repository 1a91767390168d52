/*
 * Stand-in for an outside service (not the real one): a small JSON-over-HTTP server on a free
 * loopback port, answering one POST path.
 */
package io.pelralix.standin;

import com.sun.net.httpserver.HttpServer;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.core.xcontent.XContentParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public abstract class JsonServer implements AutoCloseable {

    private final HttpServer server;

    protected JsonServer(String path) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            int status = 200;
            String body;
            try (XContentParser p = new XContentParser(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))) {
                try (XContentBuilder b = new XContentBuilder()) {
                    body = b.map(answer(p.mapOrdered())).toString();
                }
            } catch (Exception e) {
                status = 400;
                body = "{\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** The answer to one request body. */
    protected abstract Map<String, Object> answer(Map<String, Object> request) throws Exception;

    /** The base URL, such as {@code http://127.0.0.1:40123}. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
