/*
 * Request for the cross-org usage read, carrying only an optional org filter that is sent as an
 * optional string, so a null org survives the round trip.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;

import java.io.IOException;

/** Optional {@code org} param (may be null) narrows the cross-org view to a single org. */
public class MemoryUsageAllRequest extends ActionRequest {

    private final String org;

    public MemoryUsageAllRequest(String org) {
        this.org = org;
    }

    public MemoryUsageAllRequest(StreamInput in) throws IOException {
        super(in);
        this.org = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(org);
    }

    @Override
    public ActionRequestValidationException validate() {
        // No rules are enforced here: a null or any other org value is accepted and left to the
        // handler.
        return null;
    }

    public String org() {
        return org;
    }
}
