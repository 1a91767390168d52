/*
 * Exercises the curate action in its three modes: a caller-supplied facts list, an exchange with
 * caller ops, and ops proposed by a named model. It also covers the curate profile that decides
 * allowed kinds, remember with fact extraction, and the rollup of old memories into one summary.
 * Responses report how ops were chosen (via), what was held, refused and applied, and the profile
 * in force. The memories helper reads back what was actually stored.
 */
package io.pelralix.memory;

import io.pelralix.core.node.Node;
import io.pelralix.core.security.auth.VerifiedOrg;
import io.pelralix.memory.curate.AppliedChange;
import io.pelralix.memory.curate.CurateOp;
import io.pelralix.memory.curate.Decision;
import io.pelralix.memory.curate.Exchange;
import io.pelralix.memory.curate.ReasonCode;
import io.pelralix.memory.model.FactType;
import io.pelralix.memory.model.MemoryRecord;
import io.pelralix.memory.model.WorkingRecord;
import io.pelralix.memory.provider.ChatCompletionsProvider;
import io.pelralix.memory.transport.MemoryCurateAction;
import io.pelralix.memory.transport.MemoryCurateProfileGetAction;
import io.pelralix.memory.transport.MemoryCurateProfilePutAction;
import io.pelralix.memory.transport.MemoryCurateProfileRequest;
import io.pelralix.memory.transport.MemoryCurateRequest;
import io.pelralix.memory.transport.MemoryCurateResponse;
import io.pelralix.memory.transport.MemoryHistoryAction;
import io.pelralix.memory.transport.MemoryHistoryRequest;
import io.pelralix.memory.transport.MemoryListAction;
import io.pelralix.memory.transport.MemoryListRequest;
import io.pelralix.memory.transport.MemoryRememberAction;
import io.pelralix.memory.transport.MemoryRememberRequest;
import io.pelralix.memory.transport.MemoryRollupAction;
import io.pelralix.memory.transport.MemoryRollupRequest;
import io.pelralix.memory.transport.MemoryRollupResponse;
import io.pelralix.standin.JsonServer;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CurationTest extends PluginTestCase {

    /**
     * Three ADD ops: two of kind fact, one of kind relationship.
     */
    private final List<CurateOp> facts = List.of(CurateOp.add("Alice is vegetarian", "fact"),
        CurateOp.add("Alice lives in Porto", "fact"), CurateOp.add("Alice has two daughters", "relationship"));

    private List<MemoryRecord> memories() throws Exception {
        return call(MemoryListAction.INSTANCE, new MemoryListRequest(scope, Map.of(), 0, 100)).memories();
    }

    /**
     * Sends the facts list with no exchange and no caller ops. The "import" argument comes back as
     * each stored memory's source tag.
     */
    private MemoryCurateResponse curateFacts(boolean dryRun, String model) throws Exception {
        return call(MemoryCurateAction.INSTANCE, new MemoryCurateRequest(scope, null, null, facts, model, dryRun,
            false, "import"));
    }

    @Test
    void factsPassDecidesAndApplies() throws Exception {
        // Storing one fact beforehand makes curate hold it as already known. That leaves two
        // additions and three memories in total.
        call(MemoryRememberAction.INSTANCE, new MemoryRememberRequest(scope, "Alice is vegetarian", null, null, false,
            Map.of()));
        MemoryCurateResponse r = curateFacts(false, null);
        assertEquals("facts", r.mode());
        assertEquals(1, r.held());
        assertTrue(r.decisions().stream().anyMatch(Decision::accepted));
        assertFalse(r.refused().isEmpty());
        // Every refused decision carries a reason other than ACCEPTED.
        assertTrue(r.refused().stream().allMatch(d -> d.refusal() != ReasonCode.ACCEPTED));
        List<String> added = r.applied().stream().filter(c -> c.op() == CurateOp.Type.ADD).map(AppliedChange::after).toList();
        assertEquals(2, added.size());
        List<MemoryRecord> held = memories();
        assertEquals(3, held.size());
        MemoryRecord porto = held.stream().filter(m -> m.memory().contains("Porto")).findFirst().orElseThrow();
        // Tags on a curated memory record the request's source, the op's kind and an evidence
        // entry.
        assertEquals("import", porto.tags().get("source"));
        assertEquals("fact", porto.tags().get("kind"));
        assertTrue(porto.tags().containsKey("evidence"));

        // Running the same facts again applies nothing, because all three are already held.
        assertTrue(curateFacts(false, null).applied().isEmpty(), "a repeat of the same facts changes nothing");
    }

    @Test
    void dryRunWritesNothing() throws Exception {
        MemoryCurateResponse r = curateFacts(true, null);
        assertTrue(r.dryRun());
        // A dry run still reports all three changes it would apply, but the store stays empty.
        assertEquals(3, r.applied().size());
        assertTrue(memories().isEmpty());
    }

    @Test
    void factsPassThroughTheModel() throws Exception {
        MemoryCurateResponse r = curateFacts(false, "stand-in");
        assertEquals("model", r.via());
        // With a model named, ops go through the model, and the stored texts match the three facts
        // exactly.
        assertEquals(3, r.applied().size());
        assertEquals(facts.stream().map(CurateOp::text).sorted().toList(),
            memories().stream().map(MemoryRecord::memory).sorted().toList());
    }

    @Test
    void modelDeletesOfTwoTwinsKeepOne() throws Exception {
        // The model's reply asks to delete both a and b, which hold identical text.
        String reply = "[{\"op\":\"delete\",\"id\":\"a\"},{\"op\":\"delete\",\"id\":\"b\"}]";
        // A local JSON server answers chat completions. It places the canned reply in
        // choices[0].message.content.
        try (JsonServer model = new JsonServer("/v1/chat/completions") {
            @Override
            protected Map<String, Object> answer(Map<String, Object> request) {
                return Map.of("choices", List.of(Map.of("message", Map.of("role", "assistant", "content", reply))));
            }
        }) {
            // Replaces the node and client with ones whose chat provider endpoint points at the
            // local server, for the same org and user.
            node = new Node(Map.of(ChatCompletionsProvider.ENDPOINT_SETTING, model.endpoint()), List.of(new MemoryPlugin()));
            client = node.client(new VerifiedOrg("acme", "alice"));
            // Two records with identical text are indexed directly under ids a and b, bypassing
            // curate.
            for (String id : List.of("a", "b")) {
                client.index(Store.memoryIndex("acme", (String) null), id,
                    MemoryRecord.builder().scope(scope).memory("Alice is vegetarian").build());
            }
            MemoryCurateResponse r = call(MemoryCurateAction.INSTANCE, new MemoryCurateRequest(scope, null, null,
                List.of(CurateOp.add("Alice lives in Porto", "fact")), "stand-in", false, false, null));
            assertEquals("model", r.via());
        }
        // Despite the two delete ops, one twin survives next to the added fact.
        assertEquals(List.of("Alice is vegetarian", "Alice lives in Porto"),
            memories().stream().map(MemoryRecord::memory).sorted().toList());
    }

    @Test
    void exchangePassWithCallerOpsOrTheModel() throws Exception {
        Exchange exchange = new Exchange("I moved to Porto last month. I also hate mornings. Any cafes?", "Noted!");
        // Caller ops are an add plus a delete of an id that does not exist. Both get decisions,
        // but only the add is applied.
        MemoryCurateResponse ops = call(MemoryCurateAction.INSTANCE, new MemoryCurateRequest(scope, exchange,
            List.of(CurateOp.add("Alice lives in Porto", "fact"), CurateOp.delete("nope")), null, null, false, false,
            null));
        assertEquals("caller", ops.via());
        assertEquals(2, ops.decisions().size());
        assertEquals(1, ops.applied().size());

        // Without caller ops, the named model proposes the ops. Its reply to this exchange yields
        // two applied changes.
        MemoryCurateResponse model = call(MemoryCurateAction.INSTANCE, new MemoryCurateRequest(scope, exchange, null,
            null, "stand-in", false, false, null));
        assertEquals("model", model.via());
        assertEquals("stand-in", model.model());
        assertEquals(2, model.applied().size());
    }

    @Test
    void profilePutIsCheckedThenInForce() throws Exception {
        // With no profile stored, the built-in profile is the one in force.
        assertTrue(call(MemoryCurateProfileGetAction.INSTANCE, new MemoryCurateProfileRequest(null, null, false))
            .builtin());
        // An unknown field makes the put fail, and the message names that field.
        Exception bad = failure(MemoryCurateProfilePutAction.INSTANCE,
            new MemoryCurateProfileRequest(null, "{\"kinds\":{\"fact\":\"x\"},\"colour\":1}", false));
        assertTrue(bad.getMessage().contains("unknown curate profile field [colour]"), bad.getMessage());

        String body = "{\"subject\":\"traveller\",\"kinds\":{\"trip\":\"a trip\",\"fact\":\"a fact\"},"
            + "\"default_kind\":\"fact\"}";
        assertEquals("created", call(MemoryCurateProfilePutAction.INSTANCE,
            new MemoryCurateProfileRequest(null, body, false)).result());
        // A dry run with kind trip, which only the new profile allows. The response names the
        // org's profile and keeps the kind.
        MemoryCurateResponse r = call(MemoryCurateAction.INSTANCE, new MemoryCurateRequest(scope, null, null,
            List.of(CurateOp.add("Alice went to Oslo in 2024", "trip")), null, true, false, null));
        assertEquals("acme", r.profile());
        assertEquals("trip", r.applied().get(0).kind());
        // The delete flag removes the stored profile.
        assertEquals("deleted", call(MemoryCurateProfilePutAction.INSTANCE,
            new MemoryCurateProfileRequest(null, null, true)).result());
    }

    @Test
    void rememberWithInferStoresTheExtractedFacts() throws Exception {
        // The turn is kept as working history. Its two sentences become two memories, each
        // pointing back to the turn and typed SEMANTIC.
        String turn = call(MemoryRememberAction.INSTANCE, new MemoryRememberRequest(scope,
            "I am allergic to peanuts. My sister lives in Madrid.", "user", null, false, Map.of(), null, null, null,
            null, true, List.of())).memoryId();
        List<WorkingRecord> turns = call(MemoryHistoryAction.INSTANCE, new MemoryHistoryRequest(scope, 0, 10)).turns();
        assertEquals(turn, turns.get(0).id());
        List<MemoryRecord> held = memories();
        assertEquals(List.of("I am allergic to peanuts.", "My sister lives in Madrid."),
            held.stream().map(MemoryRecord::memory).sorted().toList());
        assertTrue(held.stream().allMatch(m -> m.sourceIds().equals(List.of(turn)) && m.factType() == FactType.SEMANTIC));
    }

    @Test
    void rollupSummarisesOldMemories() throws Exception {
        // 40 days back is older than the 30-day window used by the rollup below.
        long old = Instant.now().minus(40, ChronoUnit.DAYS).toEpochMilli();
        String index = Store.memoryIndex("acme", (String) null);
        // Old memories are indexed directly so their createdTime can be set in the past.
        for (String text : List.of("Alice visited Rome", "Alice visited Paris")) {
            client.index(index, null, MemoryRecord.builder().scope(scope).memory(text)
                .createdTime(Instant.ofEpochMilli(old)).build());
        }
        // A fresh memory falls inside the window and must survive the rollup.
        call(MemoryRememberAction.INSTANCE, new MemoryRememberRequest(scope, "Alice visits Berlin tomorrow", null,
            null, false, Map.of()));
        MemoryRollupResponse r = call(MemoryRollupAction.INSTANCE, new MemoryRollupRequest(scope, 30, 0));
        // The two old memories collapse into one summary. What remains is the summary plus the
        // fresh memory.
        assertEquals(2, r.consolidated());
        List<MemoryRecord> held = memories();
        assertEquals(2, held.size());
        MemoryRecord summary = held.stream().filter(m -> m.factType() == FactType.SUMMARY).findFirst().orElseThrow();
        assertEquals(r.summaryId(), summary.id());
        assertEquals(2, summary.sourceIds().size());
        // A second rollup finds nothing old enough, so it returns no summary id.
        assertNull(call(MemoryRollupAction.INSTANCE, new MemoryRollupRequest(scope, 30, 0)).summaryId());
    }
}
