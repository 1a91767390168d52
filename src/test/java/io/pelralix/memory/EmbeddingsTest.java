/*
 * Covers the embedding-backed paths through the inherited harness: vector recall with no shared
 * words, image memories that need a multimodal model, org and per-user model settings that decide
 * the effective model, and drift scoring. embeddedOrg configures the org with a named model. The
 * embeddings field supplies the endpoint of a local embeddings service used when settings are put
 * directly.
 */
package io.pelralix.memory;

import io.pelralix.core.security.auth.VerifiedOrg;
import io.pelralix.memory.model.EmbeddingSpec;
import io.pelralix.memory.model.RecallHit;
import io.pelralix.memory.transport.MemoryDriftAction;
import io.pelralix.memory.transport.MemoryDriftRequest;
import io.pelralix.memory.transport.MemoryDriftResponse;
import io.pelralix.memory.transport.MemoryModelGetAction;
import io.pelralix.memory.transport.MemoryModelPutAction;
import io.pelralix.memory.transport.MemoryModelPutRequest;
import io.pelralix.memory.transport.MemoryOrgGetAction;
import io.pelralix.memory.transport.MemoryOrgGetRequest;
import io.pelralix.memory.transport.MemoryOrgGetResponse;
import io.pelralix.memory.transport.MemoryOrgPutAction;
import io.pelralix.memory.transport.MemoryOrgPutRequest;
import io.pelralix.memory.transport.MemoryRecallAction;
import io.pelralix.memory.transport.MemoryRecallRequest;
import io.pelralix.memory.transport.MemoryRememberAction;
import io.pelralix.memory.transport.MemoryRememberRequest;
import io.pelralix.memory.transport.MemoryStatsAction;
import io.pelralix.memory.transport.MemoryStatsResponse;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmbeddingsTest extends PluginTestCase {

    /**
     * Stores plain text with default options and returns the new memory's id.
     */
    private String remember(String text) throws Exception {
        return call(MemoryRememberAction.INSTANCE, new MemoryRememberRequest(scope, text, null, null, false, Map.of()))
            .memoryId();
    }

    @Test
    void recallFindsANearMemoryThatSharesNoWord() throws Exception {
        embeddedOrg("hashed-words");
        String cat = remember("My cat sleeps on the sofa");
        remember("The invoice is due on Friday");
        // "cats" shares no token with the stored texts. The top hit therefore scores 0 on the
        // lexical part and is found through the vector part only.
        List<RecallHit> hits = call(MemoryRecallAction.INSTANCE, new MemoryRecallRequest(scope, "cats", 5))
            .result().hits();
        assertEquals(cat, hits.get(0).memory().id());
        assertEquals(0f, hits.get(0).components().get("lexical"));
        assertTrue(hits.get(0).components().get("vector") > 0f, hits.get(0).components().toString());
    }

    @Test
    void imagesNeedAMultimodalModel() throws Exception {
        embeddedOrg("hashed-words");
        // An image remember is refused while the org's model is text only.
        Exception refused = failure(MemoryRememberAction.INSTANCE,
            new MemoryRememberRequest(scope, null, null, null, false, Map.of(), "iVBORw0KGgo=", "image/png"));
        assertTrue(refused.getMessage().contains("not multimodal"), refused.getMessage());

        // Switches the org to the vision model with dimension 64 on the same local endpoint.
        call(MemoryOrgPutAction.INSTANCE, new MemoryOrgPutRequest("acme", "vision", 64, "standin",
            embeddings.endpoint(), null, null, null, null, "2023-04-15"));
        String photo = call(MemoryRememberAction.INSTANCE, new MemoryRememberRequest(scope, null, null, null, false,
            Map.of(), "UGhvdG8gb2YgYSBiZWFjaCBhdCBzdW5zZXQ=", "image/jpeg")).memoryId();
        remember("Quarterly tax report");
        List<RecallHit> hits = call(MemoryRecallAction.INSTANCE, new MemoryRecallRequest(scope, null, 5,
            "UGhvdG8gb2YgYSBiZWFjaCBhdCBzdW5zZXQ=", "image/jpeg")).result().hits();
        // An image memory with no text stores its mime in brackets as its memory text.
        assertEquals(photo, hits.get(0).memory().id());
        assertEquals("[image/jpeg]", hits.get(0).memory().memory());
        // Blank text, an image and a null mime together store "[image/png]", so the missing mime
        // falls back to PNG.
        String blank = call(MemoryRememberAction.INSTANCE, new MemoryRememberRequest(scope, "  ", null, null, false,
            Map.of(), "aGk=", null)).memoryId();
        assertEquals("[image/png]", call(MemoryRecallAction.INSTANCE, new MemoryRecallRequest(scope, null, 1, "aGk=",
            null)).result().hits().stream().filter(h -> h.memory().id().equals(blank)).findFirst().orElseThrow()
            .memory().memory());
    }

    @Test
    void orgAndModelSettingsDecideTheEffectiveModel() throws Exception {
        // Before any org settings exist, recall is lexical only.
        MemoryStatsResponse none = call(MemoryStatsAction.INSTANCE, new MemoryOrgGetRequest((String) null));
        assertEquals("lexical", none.embeddingMode());
        assertEquals(false, none.semantic());

        // A second allowed model, small, with dimension 32.
        EmbeddingSpec small = new EmbeddingSpec(null, "small", 32, null, null, null, null, null, null);
        call(MemoryOrgPutAction.INSTANCE, new MemoryOrgPutRequest("acme", "big", 128, "standin",
            embeddings.endpoint(), null, null, null, null, null, List.of(small)));
        // A second put keeps the org's creation time but takes the new dimension.
        long created = call(MemoryOrgGetAction.INSTANCE, new MemoryOrgGetRequest("acme")).orgs().get(0).createdAtMillis();
        Thread.sleep(3);
        call(MemoryOrgPutAction.INSTANCE, new MemoryOrgPutRequest("acme", "big", 256, "standin",
            embeddings.endpoint(), null, null, null, null, null, List.of(small)));
        MemoryOrgGetResponse.OrgInfo info = call(MemoryOrgGetAction.INSTANCE, new MemoryOrgGetRequest("acme")).orgs().get(0);
        assertEquals(created, info.createdAtMillis());
        assertEquals(256, info.dimension());

        // A model missing from the org's list is refused by name.
        Exception refused = failure(MemoryModelPutAction.INSTANCE, new MemoryModelPutRequest("huge"));
        assertTrue(refused.getMessage().contains("model [huge] is not allowed"), refused.getMessage());

        // Choosing small returns its dimension, and stats then report 32 and semantic recall.
        assertEquals(32, call(MemoryModelPutAction.INSTANCE, new MemoryModelPutRequest("small")).dimension());
        MemoryStatsResponse stats = call(MemoryStatsAction.INSTANCE, new MemoryOrgGetRequest((String) null));
        assertEquals("standin", stats.embeddingMode());
        assertEquals(32, stats.dimension());
        assertTrue(stats.semantic());
        assertEquals("small", call(MemoryModelGetAction.INSTANCE, new MemoryOrgGetRequest((String) null)).effectiveModel());
        // A different user of the same org still gets the org default, so the model choice is per
        // user.
        assertEquals("big", call(node.client(new VerifiedOrg("acme", "bob")), MemoryModelGetAction.INSTANCE,
            new MemoryOrgGetRequest((String) null)).effectiveModel());
    }

    @Test
    void driftScoresOffGoalResponsesHigher() throws Exception {
        embeddedOrg("hashed-words");
        String goal = "plan a hiking trip in the alps";
        MemoryDriftResponse on = call(MemoryDriftAction.INSTANCE,
            new MemoryDriftRequest(scope, goal, List.of("stay under budget"), "a hiking trip in the alps"));
        assertEquals("on_track", on.verdict());
        // The first drift call stores a centroid keyed by the scope's key.
        assertNotNull(client.get(Store.DRIFT, scope.key()).get("centroid"));
        MemoryDriftResponse off = call(MemoryDriftAction.INSTANCE,
            new MemoryDriftRequest(scope, goal, List.of(), "quarterly revenue spreadsheet formulas"));
        // An unrelated response scores higher than one that echoes the goal.
        assertTrue(off.score() > on.score(), off.score() + " vs " + on.score());
    }
}
