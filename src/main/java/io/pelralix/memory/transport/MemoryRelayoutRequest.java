/*
 * Names the single org a relayout targets. The org string is the only field written after the base
 * request's own fields.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;

import java.io.IOException;

/**
 * Relayout request for a single org.
 */
public class MemoryRelayoutRequest extends ActionRequest {

    private final String org;

    public MemoryRelayoutRequest(final String org) {
        // A null or blank org is accepted here and rejected only later, by validate.
        this.org = org;
    }

    public MemoryRelayoutRequest(final StreamInput in) throws IOException {
        super(in);
        this.org = in.readString();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(org);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        // isBlank follows the null check, so a missing org yields a validation message instead of
        // an exception.
        if (org == null || org.isBlank()) {
            e = ValidateActions.addValidationError("org is required", e);
        }
        return e;
    }

    public String org() { return org; }

}
