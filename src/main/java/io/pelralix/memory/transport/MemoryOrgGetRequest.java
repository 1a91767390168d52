/*
 * Asks for org information, optionally limited to one named org. A null org means no name was
 * given, and validate accepts every request.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;

import java.io.IOException;

public class MemoryOrgGetRequest extends ActionRequest {
    private final String org;

    public MemoryOrgGetRequest(String org) {
        // Blank names are normalised to null, e.g. "  " becomes null, so a missing org has only
        // one form on the wire.
        this.org = org == null || org.isBlank() ? null : org;
    }

    public MemoryOrgGetRequest(StreamInput in) throws IOException {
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
        return null;
    }

    public String org() { return org; }
}
