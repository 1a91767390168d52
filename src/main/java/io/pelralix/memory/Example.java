/*
 * The example: does the host's part. It starts the two outside stand-ins and a node with
 * MemoryPlugin, sets an org whose embeddings come from the stand-in, then remembers, recalls and
 * lists through Client.execute, printing each response's JSON.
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
import io.pelralix.memory.model.FactType;
import io.pelralix.memory.model.MemoryScope;
import io.pelralix.memory.provider.ChatCompletionsProvider;
import io.pelralix.memory.transport.MemoryListAction;
import io.pelralix.memory.transport.MemoryListRequest;
import io.pelralix.memory.transport.MemoryOrgPutAction;
import io.pelralix.memory.transport.MemoryOrgPutRequest;
import io.pelralix.memory.transport.MemoryRecallAction;
import io.pelralix.memory.transport.MemoryRecallRequest;
import io.pelralix.memory.transport.MemoryRememberAction;
import io.pelralix.memory.transport.MemoryRememberRequest;
import io.pelralix.standin.EmbeddingServer;
import io.pelralix.standin.LlmServer;

import java.util.List;
import java.util.Map;

/**
 * A runnable demonstration of the memory plugin used from a host process; it has no role at run
 * time beyond its main method.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // Both servers are closed when the try block ends, whether or not a step fails.
        try (EmbeddingServer embeddings = new EmbeddingServer(); LlmServer llm = new LlmServer()) {
            Node node = new Node(Map.of(ChatCompletionsProvider.ENDPOINT_SETTING, llm.endpoint()),
                List.of(new MemoryPlugin()));
            // Every request below runs as this verified org and user.
            Client client = node.client(new VerifiedOrg("acme", "alice"));
            // The scope sets only agent and user; every call below uses the same one, so recall
            // and list see the three remembered items.
            MemoryScope scope = MemoryScope.builder().agent("helper").user("alice").build();
            // The org put comes first so the remembers and the recall that follow find the org's
            // embedding settings.
            run(client, MemoryOrgPutAction.INSTANCE, new MemoryOrgPutRequest("acme", "hashed-words", 256,
                "standin", embeddings.endpoint(), null, null, null, null, null));
            run(client, MemoryRememberAction.INSTANCE, new MemoryRememberRequest(scope,
                "Alice prefers window seats on long flights", null, FactType.PREFERENCE, false,
                Map.of("topic", "travel")));
            run(client, MemoryRememberAction.INSTANCE, new MemoryRememberRequest(scope,
                "Alice is allergic to peanuts", null, FactType.SEMANTIC, true, Map.of("topic", "health")));
            run(client, MemoryRememberAction.INSTANCE, new MemoryRememberRequest(scope,
                "Book me a flight to Lisbon next week", "user", null, false, Map.of()));
            // The recall text shares words with the window seat memory.
            run(client, MemoryRecallAction.INSTANCE, new MemoryRecallRequest(scope, "window seat for my flight", 5));
            // The list filters on the topic tag given to the first memory.
            run(client, MemoryListAction.INSTANCE, new MemoryListRequest(scope, Map.of("topic", "travel"), 0, 10));
        }
    }

    private static <Req extends ActionRequest, Resp extends ActionResponse> void run(
            Client client, ActionType<Resp> action, Req request) {
        // Output appears only when the listener is called; a failed request prints its message
        // instead of throwing.
        client.execute(action, request, ActionListener.wrap(r -> {
            try (XContentBuilder b = new XContentBuilder()) {
                // Each response is cast to ToXContent to render it, so a response type that does
                // not implement it fails here.
                System.out.println(action.name() + " -> " + ((ToXContent) r).toXContent(b, ToXContent.EMPTY_PARAMS));
            } catch (Exception e) {
                // Rendering errors are rethrown unchecked, since the success callback cannot throw
                // checked ones.
                throw new RuntimeException(e);
            }
        }, e -> System.out.println(action.name() + " failed: " + e.getMessage())));
    }
}
