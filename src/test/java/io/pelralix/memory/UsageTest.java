/*
 * Covers the per-org admin actions: usage reports, reembedding onto a new embedding model, and
 * moving documents out of the shared memory index. Each test first sets up the org, through
 * embeddedOrg or by indexing raw documents into Store.SHARED_MEMORY, then writes memories as
 * alice. It reads back counts, index names and document fields both through the actions and
 * through the client's direct index calls.
 */
package io.pelralix.memory;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.core.security.auth.VerifiedOrg;
import io.pelralix.memory.model.RecallHit;
import io.pelralix.memory.transport.EmbeddingUsageRow;
import io.pelralix.memory.transport.IndexUsage;
import io.pelralix.memory.transport.MemoryOrgGetRequest;
import io.pelralix.memory.transport.MemoryRecallAction;
import io.pelralix.memory.transport.MemoryRecallRequest;
import io.pelralix.memory.transport.MemoryReembedAction;
import io.pelralix.memory.transport.MemoryReembedRequest;
import io.pelralix.memory.transport.MemoryReembedResponse;
import io.pelralix.memory.transport.MemoryRelayoutAction;
import io.pelralix.memory.transport.MemoryRelayoutRequest;
import io.pelralix.memory.transport.MemoryRelayoutResponse;
import io.pelralix.memory.transport.MemoryRelayoutStatusAction;
import io.pelralix.memory.transport.MemoryRememberAction;
import io.pelralix.memory.transport.MemoryRememberRequest;
import io.pelralix.memory.transport.MemoryUsageAction;
import io.pelralix.memory.transport.MemoryUsageAllAction;
import io.pelralix.memory.transport.MemoryUsageAllRequest;
import io.pelralix.memory.transport.OrgUsage;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UsageTest extends PluginTestCase {

    /**
     * Remembers text in the test scope with no role, no fact type and no tags.
     */
    private void remember(String text) throws Exception {
        call(MemoryRememberAction.INSTANCE, new MemoryRememberRequest(scope, text, null, null, false, Map.of()));
    }

    @Test
    void usageShowsIndicesAndEmbeddingCalls() throws Exception {
        embeddedOrg("Hashed/Words");
        remember("Alice collects stamps");
        remember("Alice plays chess");
        // A second client on the same node, org acme-eu, user eve, writes with the same scope
        // object; its memory must stay out of acme's usage.
        call(node.client(new VerifiedOrg("acme-eu", "eve")), MemoryRememberAction.INSTANCE,
            new MemoryRememberRequest(scope, "Eve rides horses", null, null, false, Map.of()));
        // With a null org the first entry is acme, the caller's org.
        OrgUsage acme = call(MemoryUsageAction.INSTANCE, new MemoryOrgGetRequest((String) null)).orgs().get(0);
        IndexUsage memories = acme.indices().stream().filter(i -> i.kind().equals("memory")).findFirst().orElseThrow();
        // The memory index name joins the org with the model lowercased and its slash turned into
        // a hyphen: Hashed/Words gives memory-acme-hashed-words.
        assertEquals("memory-acme-hashed-words", memories.index());
        assertEquals("Hashed/Words", memories.model());
        // Only alice's two memories count; eve's belongs to acme-eu.
        assertEquals(2, memories.docs());
        assertTrue(memories.storeBytes() > 0);
        assertTrue(acme.indices().stream().anyMatch(i -> i.kind().equals("audit")));
        // Names beginning memory-acme-eu also begin with memory-acme, so the check looks for the
        // longer prefix.
        assertTrue(acme.indices().stream().noneMatch(i -> i.index().startsWith("memory-acme-eu")));
        EmbeddingUsageRow row = acme.embedding().get(0);
        assertEquals(2, row.calls());
        assertEquals(2, row.items());
        // Two embedding calls with one item each; the 6 tokens equal the word count of the two
        // texts, three words each.
        assertEquals(6, row.tokens());
        assertFalse(row.leftBoundary());
        // The destination is the loopback address of the embedding server.
        assertEquals("127.0.0.1", row.destination());

        List<OrgUsage> all = call(MemoryUsageAllAction.INSTANCE, new MemoryUsageAllRequest((String) null)).orgs();
        // Without an org, usage-all lists both orgs, acme then acme-eu. Naming acme-eu narrows the
        // list to that org.
        assertEquals(List.of("acme", "acme-eu"), all.stream().map(OrgUsage::org).toList());
        assertEquals("acme-eu", call(MemoryUsageAllAction.INSTANCE, new MemoryUsageAllRequest("acme-eu")).orgs().get(0).org());
    }

    @Test
    void reembedMovesMemoriesToTheNewModel() throws Exception {
        embeddedOrg("first");
        remember("Alice grows tomatoes");
        embeddedOrg("second");
        // After the move to model second, recall finds nothing until the memory is reembedded.
        assertTrue(call(MemoryRecallAction.INSTANCE, new MemoryRecallRequest(scope, "tomatoes", 5)).result().hits().isEmpty());
        // Reembeds from model first with the flag true. The response reports one migrated memory
        // and a dropped source index, which indexNames confirms below.
        MemoryReembedResponse r = call(MemoryReembedAction.INSTANCE, new MemoryReembedRequest("acme", "first", true));
        assertEquals(1, r.migrated());
        assertTrue(r.sourceDropped());
        List<RecallHit> hits = call(MemoryRecallAction.INSTANCE, new MemoryRecallRequest(scope, "tomatoes", 5)).result().hits();
        // The recalled document, read straight from the second model's index, records second as
        // its embed_model_id.
        assertEquals("second", client.get(Store.memoryIndex("acme", "second"), hits.get(0).memory().id()).get("embed_model_id"));
        assertFalse(client.indexNames().contains(Store.memoryIndex("acme", "first")));

        // A null source model fails validation.
        assertInstanceOf(ActionRequestValidationException.class,
            failure(MemoryReembedAction.INSTANCE, new MemoryReembedRequest("acme", null, false)));
    }

    @Test
    void relayoutMovesTheSharedIndexOnce() throws Exception {
        // Two raw documents in the shared index: one for tenant acme with the test scope's user
        // and agent, and one for tenant globex.
        client.index(Store.SHARED_MEMORY, "old1", Map.of("memory", "Alice likes tea", "tenant_id", "acme",
            "user_id", "alice", "agent_id", "helper"));
        client.index(Store.SHARED_MEMORY, "other", Map.of("memory", "Not ours", "tenant_id", "globex"));
        // The first relayout moves the single acme document into memory-acme and finishes in one
        // call.
        MemoryRelayoutResponse first = call(MemoryRelayoutAction.INSTANCE, new MemoryRelayoutRequest("acme"));
        assertEquals(1, first.migrated());
        assertEquals("memory-acme", first.toIndex());
        assertFalse(first.alreadyCurrent());
        assertTrue(first.done());
        // Recall in the test scope now finds the moved document.
        assertEquals(1, call(MemoryRecallAction.INSTANCE, new MemoryRecallRequest(scope, "tea", 5)).result().hits().size());

        // A second relayout reports already current. Status agrees with nothing remaining, and the
        // shared index keeps one of its two documents.
        assertTrue(call(MemoryRelayoutAction.INSTANCE, new MemoryRelayoutRequest("acme")).alreadyCurrent());
        MemoryRelayoutResponse status = call(MemoryRelayoutStatusAction.INSTANCE, new MemoryRelayoutRequest("acme"));
        assertTrue(status.alreadyCurrent());
        assertEquals(0, status.remaining());
        assertEquals(1, client.docCount(Store.SHARED_MEMORY));
    }
}
