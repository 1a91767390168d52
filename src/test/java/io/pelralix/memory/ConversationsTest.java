/*
 * Drives the conversation and interaction actions end to end through the inherited test harness.
 * There, call runs an action and returns its response, failure returns the exception it raised,
 * and scope and client address the test org. One test covers the conversation lifecycle, including
 * cascade on delete. Another covers interaction listing, traces, update and scoped search. The
 * last moves data out of the shared legacy indices into per-org indices, with batching across
 * repeated runs.
 */
package io.pelralix.memory;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.core.search.builder.SearchSourceBuilder;
import io.pelralix.memory.model.ConversationMetaView;
import io.pelralix.memory.model.MessageRecord;
import io.pelralix.memory.transport.ConversationCreateAction;
import io.pelralix.memory.transport.ConversationCreateRequest;
import io.pelralix.memory.transport.ConversationDeleteAction;
import io.pelralix.memory.transport.ConversationDeleteRequest;
import io.pelralix.memory.transport.ConversationGetAction;
import io.pelralix.memory.transport.ConversationGetRequest;
import io.pelralix.memory.transport.ConversationListAction;
import io.pelralix.memory.transport.ConversationListRequest;
import io.pelralix.memory.transport.ConversationUpdateAction;
import io.pelralix.memory.transport.ConversationUpdateRequest;
import io.pelralix.memory.transport.InteractionCreateAction;
import io.pelralix.memory.transport.InteractionCreateRequest;
import io.pelralix.memory.transport.InteractionGetAction;
import io.pelralix.memory.transport.InteractionGetRequest;
import io.pelralix.memory.transport.InteractionListAction;
import io.pelralix.memory.transport.InteractionListRequest;
import io.pelralix.memory.transport.InteractionTracesAction;
import io.pelralix.memory.transport.InteractionTracesRequest;
import io.pelralix.memory.transport.InteractionUpdateAction;
import io.pelralix.memory.transport.InteractionUpdateRequest;
import io.pelralix.memory.transport.MemoryConversationBackfillAction;
import io.pelralix.memory.transport.MemoryConversationBackfillRequest;
import io.pelralix.memory.transport.MemoryConversationBackfillResponse;
import io.pelralix.memory.transport.SearchConversationsAction;
import io.pelralix.memory.transport.SearchConversationsRequest;
import io.pelralix.memory.transport.SearchMessagesAction;
import io.pelralix.memory.transport.SearchMessagesRequest;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConversationsTest extends PluginTestCase {

    /**
     * Every conversation made here has kind "chat" and additional info channel=web. The update
     * test relies on that starting info.
     */
    private String conversation(String name) throws Exception {
        return call(ConversationCreateAction.INSTANCE,
            new ConversationCreateRequest(scope, name, "chat", Map.of("channel", "web"))).conversationId();
    }

    /**
     * Records one turn whose response is "ok: " plus the input. A parent id and a trace number are
     * given only for trace steps.
     */
    private String interaction(String conversation, String input, String parent, Integer trace) throws Exception {
        return call(InteractionCreateAction.INSTANCE, new InteractionCreateRequest(scope, conversation, input, null,
            "ok: " + input, "test", Map.of(), parent, trace)).interactionId();
    }

    @Test
    void conversationsAreCreatedReadUpdatedAndDeleted() throws Exception {
        String first = conversation("Trip planning");
        // The 3 ms pause gives the second conversation a later timestamp, so the newest-first
        // order asserted next is deterministic.
        Thread.sleep(3);
        String second = conversation("Recipes");
        assertEquals(List.of(second, first), call(ConversationListAction.INSTANCE,
            new ConversationListRequest(scope, 0, 10)).conversations().stream()
            .map(ConversationMetaView::conversationId).toList());

        ConversationMetaView before = call(ConversationGetAction.INSTANCE, new ConversationGetRequest(scope, first))
            .conversation();
        // Pausing before the update lets updatedTime move strictly past its earlier value, which
        // the isAfter check needs.
        Thread.sleep(3);
        assertTrue(call(ConversationUpdateAction.INSTANCE, new ConversationUpdateRequest(scope, first, "Lisbon trip",
            Map.of("mood", "happy"))).acknowledged());
        ConversationMetaView after = call(ConversationGetAction.INSTANCE, new ConversationGetRequest(scope, first))
            .conversation();
        assertEquals("Lisbon trip", after.name());
        // The update merges additional info: channel from creation survives and mood is added.
        assertEquals(Map.of("channel", "web", "mood", "happy"), after.additionalInfo());
        assertTrue(after.updatedTime().isAfter(before.updatedTime()));

        // This turn is created before the delete so the test can show that deleting a conversation
        // also removes its interactions.
        String turn = interaction(first, "hello", null, null);
        assertTrue(call(ConversationDeleteAction.INSTANCE, new ConversationDeleteRequest(scope, first)).acknowledged());
        assertEquals("{\"found\":false}", json(call(ConversationGetAction.INSTANCE,
            new ConversationGetRequest(scope, first))));
        assertNull(call(InteractionGetAction.INSTANCE, new InteractionGetRequest(scope, turn)).message());
        // Deleting an already-deleted conversation is not acknowledged. It returns false rather
        // than failing.
        assertFalse(call(ConversationDeleteAction.INSTANCE, new ConversationDeleteRequest(scope, first)).acknowledged());
    }

    @Test
    void interactionsListTraceUpdateAndSearch() throws Exception {
        String conv = conversation("Support");
        String root = interaction(conv, "my printer is jammed", null, null);
        // Trace 2 is created before trace 1, so the traces assertion shows ordering by trace
        // number, not by creation time.
        interaction(conv, "step two: open the tray", root, 2);
        interaction(conv, "step one: switch it off", root, 1);
        // A turn in a different conversation also mentions printers. The scoped message search
        // must leave it out.
        interaction(conversation("Other"), "printer ink prices", null, null);

        List<MessageRecord> listed = call(InteractionListAction.INSTANCE,
            new InteractionListRequest(scope, conv, 0, 10)).messages();
        // Listing includes the two trace steps, so all three turns appear, with the root first.
        assertEquals(3, listed.size());
        assertEquals(root, listed.get(0).id());
        assertEquals(List.of(1, 2), call(InteractionTracesAction.INSTANCE, new InteractionTracesRequest(scope, root))
            .messages().stream().map(MessageRecord::traceNumber).toList());

        assertTrue(call(InteractionUpdateAction.INSTANCE, new InteractionUpdateRequest(scope, root, "fixed it",
            Map.of("rating", "5"))).acknowledged());
        MessageRecord updated = call(InteractionGetAction.INSTANCE, new InteractionGetRequest(scope, root)).message();
        assertEquals("fixed it", updated.response());
        assertEquals(conv, updated.conversationId());

        SearchSourceBuilder printer = new SearchSourceBuilder().query(Map.of("match", Map.of("input", "printer")));
        // Only the root's input contains "printer" in this conversation, so the match returns just
        // the root. The other conversation's turn is excluded by the scope.
        assertEquals(List.of(root), call(SearchMessagesAction.INSTANCE, new SearchMessagesRequest(scope, conv, printer))
            .messages().stream().map(MessageRecord::id).toList());
        assertEquals(List.of("Support"), call(SearchConversationsAction.INSTANCE, new SearchConversationsRequest(scope,
            new SearchSourceBuilder().query(Map.of("term", Map.of("name", "Support"))))).conversations().stream()
            .map(ConversationMetaView::name).toList());

        // A turn with no conversation id is rejected by request validation before any write.
        assertInstanceOf(ActionRequestValidationException.class, failure(InteractionCreateAction.INSTANCE,
            new InteractionCreateRequest(scope, null, "orphan", null, null, null, Map.of(), null, null)));
    }

    @Test
    void backfillMovesTheSharedIndicesIntoTheOrgs() throws Exception {
        // Seeds the shared legacy indices. c1 carries a tenant_id and timestamps, c2 has neither,
        // and message m1 belongs to c2.
        client.index(Store.SHARED_CONVERSATIONS, "c1", Map.of("name", "Old chat", "tenant_id", "globex",
            "created_time", 1000, "updated_time", 2000));
        client.index(Store.SHARED_CONVERSATIONS, "c2", Map.of("name", "Untenanted"));
        client.index(Store.SHARED_MESSAGES, "m1", Map.of("conversation_id", "c2", "input", "hi"));
        // The null scope and the true flag are the form used for a full migration that may drop
        // the source. The assertions show the source is dropped once it is empty.
        MemoryConversationBackfillResponse r = call(MemoryConversationBackfillAction.INSTANCE,
            new MemoryConversationBackfillRequest(null, true));
        assertEquals(2, r.migratedConversations());
        assertEquals(1, r.migratedMessages());
        assertTrue(r.sourceDropped());
        // The untenanted conversation stays readable with a null scope after the move.
        assertEquals("Untenanted", call(ConversationGetAction.INSTANCE, new ConversationGetRequest(null, "c2"))
            .conversation().name());
        // c1 was routed by its tenant_id, so that tenant's conversations index now holds exactly
        // one document.
        assertEquals(1, client.docCount(Store.conversationsIndex("globex")));
        assertFalse(client.indexNames().contains(Store.SHARED_MESSAGES));

        // BATCH + 3 messages exceed one batch. The first run moves BATCH and reports truncated
        // while keeping the source. Repeating the same request moves the last 3 and only then
        // drops the source.
        for (int i = 0; i < Store.BATCH + 3; i++) {
            client.index(Store.SHARED_MESSAGES, "m" + i, Map.of("conversation_id", "c1", "input", "hi"));
        }
        MemoryConversationBackfillRequest req = new MemoryConversationBackfillRequest(null, true);
        r = call(MemoryConversationBackfillAction.INSTANCE, req);
        // A truncated run must leave the source in place, because messages not yet moved still
        // live there.
        assertTrue(r.truncated() && !r.sourceDropped());
        MemoryConversationBackfillResponse rest = call(MemoryConversationBackfillAction.INSTANCE, req);
        assertEquals(3, rest.migratedMessages());
        assertTrue(rest.sourceDropped());
        assertEquals(Store.BATCH + 3, client.docCount(Store.messagesIndex("acme")));
    }
}
