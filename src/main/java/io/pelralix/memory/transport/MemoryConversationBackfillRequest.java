/*
 * Carries the two backfill options, an optional default org and a flag for dropping the source
 * afterwards, across the wire in a fixed order after the base request fields.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;

import java.io.IOException;

/**
 * Backfills conversations and messages, with an optional default org
 * and an option to drop the source afterwards.
 */
public class MemoryConversationBackfillRequest extends ActionRequest {

    private final String defaultOrg;
    private final boolean dropSource;

    public MemoryConversationBackfillRequest(String defaultOrg, boolean dropSource) {
        this.defaultOrg = defaultOrg;
        this.dropSource = dropSource;
    }

    public MemoryConversationBackfillRequest(StreamInput in) throws IOException {
        super(in);
        // The org is optional on the wire, so a null default survives the round trip; the flag is
        // a plain boolean.
        this.defaultOrg = in.readOptionalString();
        this.dropSource = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(defaultOrg);
        out.writeBoolean(dropSource);
    }

    @Override
    public ActionRequestValidationException validate() { return null; }

    public String defaultOrg() { return defaultOrg; }
    public boolean dropSource() { return dropSource; }
}
