/*
 * Base for the memory tests. It starts one embedding server and one LLM server per test class, and
 * before each test a new Node with MemoryPlugin and a client acting as org acme, user alice. Tests
 * run actions synchronously through call, take expected errors through failure, point the org at
 * an embedding model with embeddedOrg and render responses with json.
 */
package io.pelralix.memory;

import io.pelralix.common.action.ActionListener;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.action.ActionType;
import io.pelralix.core.client.Client;
import io.pelralix.core.node.Node;
import io.pelralix.core.security.auth.VerifiedOrg;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.memory.model.MemoryScope;
import io.pelralix.memory.provider.ChatCompletionsProvider;
import io.pelralix.memory.transport.MemoryOrgPutAction;
import io.pelralix.memory.transport.MemoryOrgPutRequest;
import io.pelralix.standin.EmbeddingServer;
import io.pelralix.standin.LlmServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.assertThrows;

/** A node with MemoryPlugin, the two outside stand-ins, and a caller. */
abstract class PluginTestCase {

    /**
     * Shared by every test in a class; set in startServices and closed in stopServices.
     */
    static EmbeddingServer embeddings;
    static LlmServer llm;

    Node node;
    Client client;
    /**
     * Scope for agent helper and user alice, used by most tests.
     */
    final MemoryScope scope = MemoryScope.builder().agent("helper").user("alice").build();

    @BeforeAll
    static void startServices() throws Exception {
        embeddings = new EmbeddingServer();
        llm = new LlmServer();
    }

    @AfterAll
    static void stopServices() {
        embeddings.close();
        llm.close();
    }

    @BeforeEach
    void startNode() {
        // Each node points its chat completions provider at the LLM server, so text learning has a
        // model even in tests that never use it.
        node = new Node(Map.of(ChatCompletionsProvider.ENDPOINT_SETTING, llm.endpoint()), List.of(new MemoryPlugin()));
        client = node.client(new VerifiedOrg("acme", "alice"));
    }

    /** Runs the action and waits for its response. */
    static <Req extends ActionRequest, Resp extends ActionResponse> Resp call(Client client, ActionType<Resp> action,
                                                                             Req request) throws Exception {
        CompletableFuture<Resp> f = new CompletableFuture<>();
        // Client.execute answers at most once, so the future is completed once, by either a
        // response or a failure.
        client.execute(action, request, ActionListener.wrap(f::complete, f::completeExceptionally));
        try {
            return f.get();
        } catch (ExecutionException e) {
            // The listener only receives Exception values, so the cause is unwrapped and rethrown
            // as reported, for example an ActionRequestValidationException.
            throw (Exception) e.getCause();
        }
    }

    <Req extends ActionRequest, Resp extends ActionResponse> Resp call(ActionType<Resp> action, Req request)
            throws Exception {
        return call(client, action, request);
    }

    /** The failure the action answers with. */
    <Req extends ActionRequest> Exception failure(ActionType<?> action, Req request) {
        // Fails the test if the action succeeds; otherwise returns the exception that call
        // rethrew.
        return assertThrows(Exception.class, () -> call(client, action, request));
    }

    /** Gives the org a model served by the embedding stand-in. */
    void embeddedOrg(String model) throws Exception {
        // Registers org acme with the named model, 256 and the embedding server's endpoint.
        // Calling it again with another model moves the org to that model, as UsageTest does.
        call(MemoryOrgPutAction.INSTANCE, new MemoryOrgPutRequest("acme", model, 256, "standin",
            embeddings.endpoint(), null, null, null, null, null));
    }

    static String json(ToXContent x) throws Exception {
        // The builder is closed by try-with-resources after the rendered string is taken.
        try (XContentBuilder b = new XContentBuilder()) {
            return x.toXContent(b, ToXContent.EMPTY_PARAMS).toString();
        }
    }
}
