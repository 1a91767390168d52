/* Stand-in for the host node's API (not the real host): a response sent over the transport. */
package io.pelralix.core.action;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.Writeable;

import java.io.IOException;

public abstract class ActionResponse implements Writeable {

    protected ActionResponse() {
    }

    protected ActionResponse(StreamInput in) throws IOException {
    }
}
