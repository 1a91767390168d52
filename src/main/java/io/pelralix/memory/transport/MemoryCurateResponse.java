/*
 * Carries the outcome of a curate call: mode, profile and via labels, an optional model, the
 * dry-run flag, a held count, one decision per proposal, the changes applied, a completion flag
 * and an optional error. The constructor replaces null lists with empty ones and copies the rest,
 * so both lists are never null. toXContent splits the single decisions list into accepted and
 * refused arrays by each decision's accepted() flag, and each array keeps the original order.
 * writeTo's order must match the stream constructor's.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.memory.curate.AppliedChange;
import io.pelralix.memory.curate.Decision;

import java.io.IOException;
import java.util.List;

/**
 * The outcome of a {@code curate} call: the per-proposal decisions — accepted and refused — the
 * number held, and the changes the accepted ones produced.
 */
public class MemoryCurateResponse extends ActionResponse implements ToXContentObject {

    private final String mode;
    private final String profile;
    private final String via;
    private final String model;
    private final boolean dryRun;
    /**
     * Sent as a variable-length int, which keeps small non-negative counts short.
     */
    private final int held;
    private final List<Decision> decisions;
    private final List<AppliedChange> applied;
    private final boolean complete;
    private final String error;

    public MemoryCurateResponse(
            String mode,
            String profile,
            String via,
            String model,
            boolean dryRun,
            int held,
            List<Decision> decisions,
            List<AppliedChange> applied,
            boolean complete,
            String error
    ) {
        this.mode = mode;
        this.profile = profile;
        this.via = via;
        this.model = model;
        this.dryRun = dryRun;
        this.held = held;
        // The copy means later changes to the caller's list don't show up in the response.
        this.decisions = decisions == null ? List.of() : List.copyOf(decisions);
        this.applied = applied == null ? List.of() : List.copyOf(applied);
        this.complete = complete;
        this.error = error;
    }

    public MemoryCurateResponse(StreamInput in) throws IOException {
        super(in);
        mode = in.readString();
        profile = in.readString();
        via = in.readString();
        model = in.readOptionalString();
        dryRun = in.readBoolean();
        held = in.readVInt();
        decisions = in.readList(Decision::new);
        applied = in.readList(AppliedChange::new);
        complete = in.readBoolean();
        error = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(mode);
        out.writeString(profile);
        out.writeString(via);
        out.writeOptionalString(model);
        out.writeBoolean(dryRun);
        out.writeVInt(held);
        out.writeList(decisions);
        out.writeList(applied);
        out.writeBoolean(complete);
        out.writeOptionalString(error);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("mode", mode);
        builder.field("profile", profile);
        builder.field("via", via);
        // The model key is left out when null, while dry_run and held are always written.
        if (model != null) {
            builder.field("model", model);
        }
        builder.field("dry_run", dryRun);
        builder.field("held", held);
        // Applied changes come first, each rendered by its own toXContent.
        builder.startArray("applied");
        for (AppliedChange c : applied) {
            c.toXContent(builder, params);
        }
        builder.endArray();
        // Two passes over the same list: a decision with accepted() true goes only into accepted
        // and any other only into refused, so each appears exactly once.
        builder.startArray("accepted");
        for (Decision d : decisions) {
            if (d.accepted()) {
                d.toXContent(builder, params);
            }
        }
        builder.endArray();
        builder.startArray("refused");
        for (Decision d : decisions) {
            if (!d.accepted()) {
                d.toXContent(builder, params);
            }
        }
        builder.endArray();
        // complete is always written; error is added only when non-null.
        builder.field("complete", complete);
        if (error != null) {
            builder.field("error", error);
        }
        return builder.endObject();
    }

    public String mode() {
        return mode;
    }

    public String profile() {
        return profile;
    }

    public String via() {
        return via;
    }

    public String model() {
        return model;
    }

    public boolean dryRun() {
        return dryRun;
    }

    public int held() {
        return held;
    }

    public List<Decision> decisions() {
        return decisions;
    }

    public List<AppliedChange> applied() {
        return applied;
    }

    public List<Decision> refused() {
        // Filters again on every call and returns an unmodifiable list from Stream.toList.
        return decisions.stream().filter(d -> !d.accepted()).toList();
    }

    public boolean complete() {
        return complete;
    }

    public String error() {
        return error;
    }
}
