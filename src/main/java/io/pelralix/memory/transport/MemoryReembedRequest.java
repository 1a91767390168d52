package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;

import java.io.IOException;

/**
 * Re-embeds an org's memories that were embedded with {@code fromModel}.
 *
 * <p>{@code dropSource} tells whether the {@code fromModel} entries are dropped
 * once migrated.
 */
public class MemoryReembedRequest extends ActionRequest {

    private final String org;
    private final String fromModel;
    private final boolean dropSource;

    public MemoryReembedRequest(String org, String fromModel, boolean dropSource) {
        this.org = org;
        this.fromModel = fromModel;
        this.dropSource = dropSource;
    }

    public MemoryReembedRequest(StreamInput in) throws IOException {
        super(in);
        this.org = in.readString();
        this.fromModel = in.readString();
        this.dropSource = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(org);
        out.writeString(fromModel);
        out.writeBoolean(dropSource);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        if (org == null || org.isBlank()) {
            e = ValidateActions.addValidationError("org is required", e);
        }
        if (fromModel == null || fromModel.isBlank()) {
            e = ValidateActions.addValidationError("from_model is required (the previous model to migrate memories from)", e);
        }
        return e;
    }

    public String org() {
        return org;
    }

    /** The model of the memories to migrate. */
    public String fromModel() {
        return fromModel;
    }

    /** Whether to drop the {@code fromModel} entries once migrated. */
    public boolean dropSource() {
        return dropSource;
    }
}
