/*
 * Drives the learn pipeline end to end through the action client: documents carrying observations,
 * curated facts or free text go in via MemoryLearnAction, and the results are checked through
 * MemoryListAction, MemoryLearnStatusAction and MemoryLearnCancelAction. Job state is kept in
 * Store.JOBS under the scope key joined to the job id with a bar, and the cancellation test polls
 * that document directly. Observation rollups work from a curate profile stored before learning.
 * Text documents need the model endpoint that PluginTestCase sets on each node, and learning fails
 * without it.
 */
package io.pelralix.memory;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.core.client.Client;
import io.pelralix.core.node.Node;
import io.pelralix.core.security.auth.VerifiedOrg;
import io.pelralix.memory.curate.CurateOp;
import io.pelralix.memory.learn.IndexSource;
import io.pelralix.memory.learn.LearnDocument;
import io.pelralix.memory.model.MemoryRecord;
import io.pelralix.memory.transport.MemoryCurateProfilePutAction;
import io.pelralix.memory.transport.MemoryCurateProfileRequest;
import io.pelralix.memory.transport.MemoryLearnAction;
import io.pelralix.memory.transport.MemoryLearnCancelAction;
import io.pelralix.memory.transport.MemoryLearnJobRequest;
import io.pelralix.memory.transport.MemoryLearnRequest;
import io.pelralix.memory.transport.MemoryLearnResponse;
import io.pelralix.memory.transport.MemoryLearnStatusAction;
import io.pelralix.memory.transport.MemoryListAction;
import io.pelralix.memory.transport.MemoryListRequest;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LearningTest extends PluginTestCase {

    /**
     * Curate profile JSON whose only kind, fact, is also the default. Its learn section defines a
     * visit observation whose city field is the key and whose day field is the date. It also
     * defines one list rollup that gathers visit cities under topic cities and renders them
     * through the Has visited {list} template.
     */
    private static final String PROFILE = "{\"kinds\":{\"fact\":\"a fact\"},\"default_kind\":\"fact\",\"learn\":{"
        + "\"observations\":{\"visit\":{\"fields\":{\"city\":\"text\",\"day\":\"date\"},\"key\":[\"city\"],\"date\":\"day\"}},"
        + "\"rollups\":[{\"type\":\"list\",\"topic\":\"cities\",\"kind\":\"fact\",\"observation\":\"visit\","
        + "\"field\":\"city\",\"text\":\"Has visited {list}\"}]}}";

    /**
     * Runs one learn job on the test scope. With wait true these tests see the job's end state
     * (done, failed or cancelled); with wait false they see running. A null jobId is accepted, as
     * the second test shows, and the response then carries an id of its own.
     */
    private MemoryLearnResponse learn(List<LearnDocument> documents, String jobId, boolean wait) throws Exception {
        return call(MemoryLearnAction.INSTANCE, new MemoryLearnRequest(scope, documents, null, null, jobId, false, wait,
            "2025-01-01"));
    }

    /**
     * Builds a document with no text or facts and one visit observation per city, all dated the
     * document's date. Map.of throws on a null key or value, so every city and the date must be
     * non-null.
     */
    private static LearnDocument visits(String id, String date, String... cities) {
        List<Map<String, Object>> obs = new ArrayList<>();
        for (String c : cities) obs.add(Map.of("type", "visit", "city", c, "day", date));
        return new LearnDocument(id, null, null, date, null, null, null, List.of(), obs);
    }

    /**
     * Every memory held in the scope, with no tag filter, taking up to 100 from position 0.
     */
    private List<MemoryRecord> memories() throws Exception {
        return call(MemoryListAction.INSTANCE, new MemoryListRequest(scope, Map.of(), 0, 100)).memories();
    }

    @Test
    void observationsRollUpOnceAndStayCurrent() throws Exception {
        // Stored first so that the learn run below sees the visit observation and the cities
        // rollup.
        call(MemoryCurateProfilePutAction.INSTANCE, new MemoryCurateProfileRequest(null, PROFILE, false));
        List<LearnDocument> docs = List.of(visits("d1", "2024-03-02", "Lisbon"), visits("d2", "2024-06-10", "Oslo"));
        MemoryLearnResponse first = learn(docs, "first", true);
        assertEquals("done", first.state());
        // Two documents with one city each yield a single added memory: the rollup folds Lisbon
        // and Oslo into one text tagged with topic learn:cities.
        assertEquals(1, first.count("added"));
        List<MemoryRecord> held = memories();
        assertEquals(1, held.size());
        assertEquals("learn:cities", held.get(0).tags().get("topic"));
        assertTrue(held.get(0).memory().contains("Lisbon") && held.get(0).memory().contains("Oslo"), held.get(0).memory());

        // Rerunning the same documents under a new job id reports no changes and leaves the count
        // at one, so a rollup whose inputs are unchanged is neither added again nor rewritten.
        MemoryLearnResponse again = learn(docs, "again", true);
        assertTrue(again.changes().isEmpty(), again.changes().toString());
        assertEquals(1, memories().size());
    }

    @Test
    void factsAndTextGoThroughCurateAndTheModel() throws Exception {
        // No profile is stored in this test. The facts arrive as two CurateOp.add operations, and
        // the other two documents carry only text.
        LearnDocument facts = new LearnDocument("f1", null, null, "2024-01-05", null, null, null,
            List.of(CurateOp.add("Alice speaks Italian", "fact"), CurateOp.add("Alice pays by visa ****4242", "fact")),
            List.of());
        LearnDocument text = new LearnDocument("t1", "Note", null, "2024-02-01", "Alice mentioned a trip.", null, null,
            List.of(), List.of());
        LearnDocument more = new LearnDocument("t2", null, null, "2024-02-03", "Alice plays the cello.", null, null,
            List.of(), List.of());
        MemoryLearnResponse r = learn(List.of(facts, text, more), null, true);
        assertEquals("done", r.state());
        // The whole run over three documents reports a single window.
        assertEquals(1, r.count("windows"));
        List<MemoryRecord> held = memories();
        // The sorted texts show the two text documents without their trailing periods and only the
        // first curated fact; the second added fact is not among the held memories. Every held
        // memory, from facts or text alike, is tagged with source learn.
        assertEquals(List.of("Alice mentioned a trip", "Alice plays the cello", "Alice speaks Italian"),
            held.stream().map(MemoryRecord::memory).sorted().toList());
        assertTrue(held.stream().allMatch(m -> "learn".equals(m.tags().get("source"))));

        // Asking for the status of a finished job renders exactly the same JSON as the learn
        // response that ended it.
        MemoryLearnResponse status = call(MemoryLearnStatusAction.INSTANCE, new MemoryLearnJobRequest(scope, r.jobId()));
        assertEquals(json(r), json(status));
        // A second node built without the model endpoint setting. Learning text there does not
        // throw but ends in the failed state, with an error naming memory.llm.endpoint.
        Client offline = new Node(Map.of(), List.of(new MemoryPlugin())).client(new VerifiedOrg("acme", "alice"));
        MemoryLearnResponse noModel = call(offline, MemoryLearnAction.INSTANCE, new MemoryLearnRequest(scope,
            List.of(text), null, null, null, false, true, null));
        assertEquals("failed", noModel.state());
        assertTrue(String.valueOf(noModel.status().get("error")).contains("memory.llm.endpoint"));
        // An unknown job id makes the status action fail rather than answer with an empty state.
        Exception unknown = failure(MemoryLearnStatusAction.INSTANCE, new MemoryLearnJobRequest(scope, "nope"));
        assertTrue(unknown.getMessage().contains("no learn job [nope]"), unknown.getMessage());
    }

    @Test
    void aRunningJobCanBeCancelled() throws Exception {
        List<LearnDocument> docs = new ArrayList<>();
        // Three hundred text documents, one per year from 1700 to 1999, give the job enough work
        // that it reports running when started without waiting.
        for (int year = 1700; year < 2000; year++) {
            docs.add(new LearnDocument("y" + year, null, null, year + "-01-01", "It rained in " + year + ".", null, null,
                List.of(), List.of()));
        }
        assertEquals("running", learn(docs, "slow", false).state());
        assertEquals("cancelled", call(MemoryLearnCancelAction.INSTANCE, new MemoryLearnJobRequest(scope, "slow")).state());
        // Cancel answers at once, but the job finishes later. This loop polls the job document
        // until finished_at is set, giving up after 100 tries of 20 ms, about 2 seconds.
        for (int i = 0; i < 100 && client.get(Store.JOBS, scope.key() + "|slow").get("finished_at") == null; i++) {
            Thread.sleep(20);
        }
        MemoryLearnResponse end = call(MemoryLearnStatusAction.INSTANCE, new MemoryLearnJobRequest(scope, "slow"));
        assertEquals("cancelled", end.state());
        // The final status keeps the cancelled state and counts fewer windows than there are
        // documents.
        assertTrue(end.count("windows") < docs.size());

        // A waiting learn call blocks until its job ends, so it runs on another thread. Its
        // checked exceptions are wrapped in CompletionException because the supplier lambda cannot
        // throw them.
        CompletableFuture<MemoryLearnResponse> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return learn(docs, "waiting", true);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
        // Spins until the job document exists, so that the cancel below has a job to find.
        while (client.get(Store.JOBS, scope.key() + "|waiting") == null) {
            Thread.sleep(5);
        }
        assertEquals("cancelled", call(MemoryLearnCancelAction.INSTANCE, new MemoryLearnJobRequest(scope, "waiting"))
            .state());
        // The blocked caller then returns with the cancelled state.
        assertEquals("cancelled", waiting.get().state());

        // A request that carries both documents and an IndexSource fails validation, so
        // Client.execute rejects it before any handler runs.
        assertInstanceOf(ActionRequestValidationException.class, failure(MemoryLearnAction.INSTANCE,
            new MemoryLearnRequest(scope, docs, new IndexSource("docs", List.of(), null, "body", null, null, null, null,
                null, null, 10), null, null, false, true, null)));
    }
}
