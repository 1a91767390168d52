/*
 * Holds the result of a drift check: a score and verdict, an intervention flag, three component
 * distances, an optional nearest anchor id and a list of corrective strings. It is built directly
 * or read from a stream, and writeTo writes the same fields in the same order. toXContent renders
 * it to JSON and nests the three component values under a components object.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;

public class MemoryDriftResponse extends ActionResponse implements ToXContentObject {
    private final float score;
    private final String verdict;
    private final boolean needsIntervention;
    private final float goalDistance;
    private final float centroidDistance;
    private final float novelty;
    private final String nearestAnchorId;
    private final List<String> corrective;

    public MemoryDriftResponse(float score, String verdict, boolean needsIntervention,
                               float goalDistance, float centroidDistance, float novelty,
                               String nearestAnchorId, List<String> corrective) {
        this.score = score;
        this.verdict = verdict;
        this.needsIntervention = needsIntervention;
        this.goalDistance = goalDistance;
        this.centroidDistance = centroidDistance;
        this.novelty = novelty;
        this.nearestAnchorId = nearestAnchorId;
        // A null corrective list is stored as empty, so writeTo and the toXContent loop can walk
        // it without a check.
        this.corrective = corrective == null ? List.of() : corrective;
    }

    public MemoryDriftResponse(StreamInput in) throws IOException {
        super(in);
        this.score = in.readFloat();
        // verdict uses the required string form, unlike nearestAnchorId, so both sides expect a
        // verdict to be present.
        this.verdict = in.readString();
        this.needsIntervention = in.readBoolean();
        this.goalDistance = in.readFloat();
        this.centroidDistance = in.readFloat();
        this.novelty = in.readFloat();
        // The optional string form lets a missing anchor id come through the round trip as null.
        this.nearestAnchorId = in.readOptionalString();
        this.corrective = in.readStringList();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // The order must mirror the stream constructor exactly: float, string, boolean, three
        // floats, optional string, then the string list.
        out.writeFloat(score);
        out.writeString(verdict);
        out.writeBoolean(needsIntervention);
        out.writeFloat(goalDistance);
        out.writeFloat(centroidDistance);
        out.writeFloat(novelty);
        out.writeOptionalString(nearestAnchorId);
        out.writeStringCollection(corrective);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("score", score);
        builder.field("verdict", verdict);
        builder.field("needs_intervention", needsIntervention);
        // The three component distances sit in a nested components object rather than at the top
        // level.
        builder.startObject("components");
          builder.field("goal_distance", goalDistance);
          builder.field("centroid_distance", centroidDistance);
          builder.field("novelty", novelty);
        builder.endObject();
        // When there is no anchor id, nearest_anchor is left out entirely rather than written with
        // a null value.
        if (nearestAnchorId != null) builder.field("nearest_anchor", nearestAnchorId);
        // corrective is always emitted, as an empty array when the list is empty.
        builder.startArray("corrective");
        for (String c : corrective) builder.value(c);
        builder.endArray();
        builder.endObject();
        return builder;
    }

    public String verdict() { return verdict; }
    public float score() { return score; }
    public boolean needsIntervention() { return needsIntervention; }
    public List<String> corrective() { return corrective; }
}
