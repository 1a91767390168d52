/*
 * Unit checks that run without a plugin node. They write to StreamOutput and read back through
 * StreamInput, round-trip records through JSON, and call the ranker, parsers and drift monitor
 * directly. Each test builds its own inputs and asserts on the returned values.
 */
package io.pelralix.memory;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.curate.CurateProfile;
import io.pelralix.memory.curate.OpParser;
import io.pelralix.memory.drift.Anchor;
import io.pelralix.memory.drift.ConversationAnchors;
import io.pelralix.memory.drift.DriftMonitor;
import io.pelralix.memory.drift.DriftPolicy;
import io.pelralix.memory.drift.DriftVerdict;
import io.pelralix.memory.learn.LearnRequests;
import io.pelralix.memory.model.MemoryRecord;
import io.pelralix.memory.model.MemoryScope;
import io.pelralix.memory.model.MemoryTriple;
import io.pelralix.memory.model.RecallHit;
import io.pelralix.memory.recall.FusionConfig;
import io.pelralix.memory.recall.FusionRanker;
import io.pelralix.memory.recall.RecallCandidate;
import io.pelralix.memory.transport.MemoryRecallRequest;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The first commit's own rules, through the host stand-in's streams and JSON. */
class DomainTest {

    private final MemoryScope scope = MemoryScope.builder().tenant("t").user("u").build();

    @Test
    void requestValidatesAndCrossesTheWire() throws Exception {
        // A query of only whitespace counts as missing.
        ActionRequestValidationException e = new MemoryRecallRequest(scope, "  ", 3).validate();
        assertNotNull(e);
        assertTrue(e.getMessage().contains("query is required"), e.getMessage());

        // k is 0 here, which comes back as DEFAULT_K after the stream round trip. The image, its
        // mime and a 7.5-day decay half-life also travel.
        MemoryRecallRequest sent = new MemoryRecallRequest(scope, "coffee", 0, "aGk=", "image/png", 7.5);
        StreamOutput out = new StreamOutput();
        sent.writeTo(out);
        MemoryRecallRequest got = new MemoryRecallRequest(new StreamInput(out.bytes()));
        assertEquals(scope, got.scope());
        assertEquals("coffee", got.query());
        assertEquals(MemoryRecallRequest.DEFAULT_K, got.k());
        assertEquals("aGk=", got.image());
        assertEquals(7.5, got.decayHalfLifeDays());
        // The round-tripped request, with a real query, passes validation.
        assertNull(got.validate());
    }

    @Test
    void memoryRecordWithTriplesReadsBackFromItsSource() throws Exception {
        MemoryRecord r = MemoryRecord.builder().id("m1").scope(scope).memory("Ann works at Acme")
            .triples(List.of(new MemoryTriple("Ann", "works_at", "Acme"))).tags(Map.of("topic", "work"))
            .embedding(new float[] {0.5f, -0.25f}).embedModelId("m").dimension(2).pinned(true)
            .createdTime(Instant.ofEpochMilli(1000)).sourceIds(List.of("s1")).build();
        // Rebuilds the record from its JSON source, the same way a stored document is read back.
        MemoryRecord back = MemoryRecord.fromSource("m1", OpParser.parseObject(PluginTestCase.json(r)));
        assertEquals(r.triples(), back.triples());
        assertEquals(scope, back.scope());
        assertEquals(r.tags(), back.tags());
        assertEquals(-0.25f, back.embedding()[1]);
        assertTrue(back.pinned());
        assertEquals(List.of("s1"), back.sourceIds());
        // lastUsedTime was never set, so it reads back as the creation time.
        assertEquals(Instant.ofEpochMilli(1000), back.lastUsedTime());

        StreamOutput out = new StreamOutput();
        r.writeTo(out);
        MemoryRecord wire = new MemoryRecord(new StreamInput(out.bytes()));
        assertEquals(r.triples(), wire.triples());
        // The stream form leaves out the embedding, while the triples survive.
        assertNull(wire.embedding());
    }

    @Test
    void fusionRanksTheStrongerFreshMemoryFirst() {
        Instant now = Instant.now();
        MemoryRecord fresh = MemoryRecord.builder().id("a").memory("a").lastUsedTime(now).build();
        MemoryRecord stale = MemoryRecord.builder().id("b").memory("b").lastUsedTime(now.minus(Duration.ofDays(90))).build();
        MemoryRecord weak = MemoryRecord.builder().id("c").memory("c").lastUsedTime(now).build();
        // fresh and stale have identical lexical (5) and vector (0.9) scores and differ only in
        // last use. weak has a lexical score of 1 alone.
        List<RecallHit> hits = new FusionRanker().rank(List.of(RecallCandidate.lexical(weak, 1f),
            RecallCandidate.both(stale, 5f, 0.9f), RecallCandidate.both(fresh, 5f, 0.9f)), FusionConfig.defaults(), now);
        // Recency puts fresh ahead of stale. The lexical-only weak hit ranks last with a fused
        // score of 0.
        assertEquals(List.of("a", "b", "c"), hits.stream().map(h -> h.memory().id()).toList());
        assertEquals(0f, hits.get(2).components().get("fused"));
    }

    @Test
    void parsersRefuseWhatTheyDoNotKnow() {
        IllegalArgumentException bad = assertThrows(IllegalArgumentException.class,
            () -> CurateProfile.parse("acme", Map.of("colour", "blue")));
        assertTrue(bad.getMessage().contains("[colour]"), bad.getMessage());
        // The error names the path of the bad entry, index 1 of documents.
        IllegalArgumentException path = assertThrows(IllegalArgumentException.class,
            () -> LearnRequests.parse(Map.of("documents", List.of(Map.of("text", "x"), "not an object"))));
        assertEquals("[documents][1] must be an object", path.getMessage());
    }

    @Test
    void driftSeesAnOffGoalResponse() {
        // The goal anchor points along the x axis.
        ConversationAnchors anchors = new ConversationAnchors()
            .goal(Anchor.of("goal", Anchor.Kind.GOAL, new float[] {1f, 0f, 0f}));
        DriftMonitor monitor = new DriftMonitor();
        // A nearly parallel response is on track, while the opposite direction is blocked under
        // the default policy.
        assertEquals(DriftVerdict.ON_TRACK, monitor.assess(anchors, new float[] {1f, 0.05f, 0f}, DriftPolicy.defaults()).verdict());
        assertEquals(DriftVerdict.BLOCK, monitor.assess(anchors, new float[] {-1f, 0f, 0f}, DriftPolicy.defaults()).verdict());
    }
}
