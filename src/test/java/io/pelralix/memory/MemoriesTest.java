/*
 * Checks the core memory actions on a fresh node per test: remember, recall, forget, list, history
 * and audit, each called through PluginTestCase.call as org acme, user alice. Most tests write a
 * few memories in the shared test scope, some also in a bob scope, then assert how an action
 * ranks, filters, orders or counts them. Short sleeps between writes give records distinct
 * timestamps wherever their order is asserted.
 */
package io.pelralix.memory;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.memory.model.AuditOp;
import io.pelralix.memory.model.FactType;
import io.pelralix.memory.model.MemoryScope;
import io.pelralix.memory.model.RecallHit;
import io.pelralix.memory.model.WorkingRecord;
import io.pelralix.memory.transport.MemoryAuditAction;
import io.pelralix.memory.transport.MemoryAuditRequest;
import io.pelralix.memory.transport.MemoryForgetAction;
import io.pelralix.memory.transport.MemoryForgetRequest;
import io.pelralix.memory.transport.MemoryForgetResponse;
import io.pelralix.memory.transport.MemoryHistoryAction;
import io.pelralix.memory.transport.MemoryHistoryRequest;
import io.pelralix.memory.transport.MemoryListAction;
import io.pelralix.memory.transport.MemoryListRequest;
import io.pelralix.memory.transport.MemoryListResponse;
import io.pelralix.memory.transport.MemoryRecallAction;
import io.pelralix.memory.transport.MemoryRecallRequest;
import io.pelralix.memory.transport.MemoryRememberAction;
import io.pelralix.memory.transport.MemoryRememberRequest;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MemoriesTest extends PluginTestCase {

    /**
     * Stores a SEMANTIC fact with no role in the given scope and returns the new memory id.
     */
    private String remember(MemoryScope in, String text, boolean pinned, Map<String, String> tags) throws Exception {
        return call(MemoryRememberAction.INSTANCE,
            new MemoryRememberRequest(in, text, null, FactType.SEMANTIC, pinned, tags)).memoryId();
    }

    @Test
    void rememberThenRecallFindsItFirst() throws Exception {
        String tea = remember(scope, "Alice drinks green tea every morning", false, Map.of());
        remember(scope, "Alice owns a red bicycle", false, Map.of());
        // Bob's memory shares the words green tea but sits in another scope, so the single hit
        // shows recall stays within the caller's scope.
        remember(MemoryScope.builder().user("bob").build(), "Bob drinks green tea too", false, Map.of());
        List<RecallHit> hits = call(MemoryRecallAction.INSTANCE, new MemoryRecallRequest(scope, "green tea", 5))
            .result().hits();
        assertEquals(1, hits.size());
        assertEquals(tea, hits.get(0).memory().id());
        // The score components are compared as a list, so their insertion order matters as well as
        // their names.
        assertEquals(List.of("lexical", "vector", "base", "decay", "salience", "fused"),
            List.copyOf(hits.get(0).components().keySet()));

        // A blank query fails validation inside Client.execute before the handler runs.
        Exception blank = failure(MemoryRecallAction.INSTANCE, new MemoryRecallRequest(scope, " ", 5));
        assertInstanceOf(ActionRequestValidationException.class, blank);
    }

    @Test
    void forgetCountsDeletedAndNotInScope() throws Exception {
        String mine = remember(scope, "Alice likes jazz", false, Map.of());
        String pinned = remember(scope, "Alice is vegetarian", true, Map.of());
        String theirs = remember(MemoryScope.builder().user("bob").build(), "Bob likes rock", false, Map.of());
        // Four ids: one in scope, one pinned, one in bob's scope and one that does not exist. One
        // is deleted and two are counted not in scope, so one of the other three lands in neither
        // count.
        MemoryForgetResponse r = call(MemoryForgetAction.INSTANCE,
            new MemoryForgetRequest(scope, true, List.of(mine, pinned, theirs, "missing")));
        assertEquals(1, r.deleted());
        assertEquals(2, r.notInScope());
        assertEquals(1, call(MemoryForgetAction.INSTANCE, new MemoryForgetRequest(scope, false)).deleted());
    }

    @Test
    void listFiltersByTagNewestFirst() throws Exception {
        remember(scope, "Trip to Rome in May", false, Map.of("topic", "travel"));
        remember(scope, "Allergic to cats", false, Map.of("topic", "health"));
        // The pause gives the Oslo trip a later timestamp than the Rome trip, so the newest-first
        // order is fixed; the tag filter drops the health memory.
        Thread.sleep(5);
        remember(scope, "Trip to Oslo in June", false, Map.of("topic", "travel"));
        MemoryListResponse r = call(MemoryListAction.INSTANCE,
            new MemoryListRequest(scope, Map.of("topic", "travel"), 0, 10));
        assertEquals(List.of("Trip to Oslo in June", "Trip to Rome in May"),
            r.memories().stream().map(m -> m.memory()).toList());
    }

    @Test
    void historyReturnsTurnsOldestFirst() throws Exception {
        for (String turn : List.of("Hello", "Hi, how can I help?", "Book a table")) {
            // Turns starting with Hi are sent with role assistant and the rest with role user.
            // Each carries no fact type, and history returns them as working records.
            call(MemoryRememberAction.INSTANCE, new MemoryRememberRequest(scope, turn,
                turn.startsWith("Hi") ? "assistant" : "user", null, false, Map.of()));
            // The short pause keeps the turns' timestamps apart, so the oldest-first order is
            // fixed.
            Thread.sleep(2);
        }
        List<WorkingRecord> turns = call(MemoryHistoryAction.INSTANCE, new MemoryHistoryRequest(scope, 0, 10)).turns();
        assertEquals(List.of("Hello", "Hi, how can I help?", "Book a table"),
            turns.stream().map(WorkingRecord::content).toList());
        assertEquals("assistant", turns.get(1).role());
    }

    @Test
    void auditShowsTheRemember() throws Exception {
        String id = remember(scope, "Alice speaks Portuguese", false, Map.of());
        // With a single remember on a fresh node, the first audit record is that remember. Its
        // actor is alice, the user of the calling VerifiedOrg.
        var records = call(MemoryAuditAction.INSTANCE, new MemoryAuditRequest(scope, 0, 10)).records();
        assertEquals(AuditOp.REMEMBER, records.get(0).op());
        assertEquals(id, records.get(0).targetId());
        assertEquals("alice", records.get(0).actor());
        // Rendered to JSON, the op appears as the lowercase string remember.
        assertTrue(json(call(MemoryAuditAction.INSTANCE, new MemoryAuditRequest(scope, 0, 10))).contains("\"remember\""));
    }
}
