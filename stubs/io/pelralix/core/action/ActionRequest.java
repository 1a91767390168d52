/* Stand-in for the host node's API (not the real host): a request that validates itself. */
package io.pelralix.core.action;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;

import java.io.IOException;

public abstract class ActionRequest implements Writeable {

    protected ActionRequest() {
    }

    protected ActionRequest(StreamInput in) throws IOException {
    }

    /** The request's errors, or null when it is valid. */
    public abstract ActionRequestValidationException validate();

    @Override
    public void writeTo(StreamOutput out) throws IOException {
    }
}
