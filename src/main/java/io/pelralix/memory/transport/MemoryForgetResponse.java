/*
 * Reports a forget's two counts: records deleted within the scope, and requested records that
 * matched nothing there. Both travel as variable-length longs in the order the stream constructor
 * reads them, and render as deleted and not_in_scope. The one-argument constructor sets the second
 * count to zero.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;

/** How many records a forget removed within the scope, and how many requested ones were not in it. */
public class MemoryForgetResponse extends ActionResponse implements ToXContentObject {

    private final long deleted;
    private final long notInScope;

    public MemoryForgetResponse(long deleted) {
        // Delegates with notInScope = 0, so the rendered not_in_scope is 0 rather than missing.
        this(deleted, 0);
    }

    public MemoryForgetResponse(long deleted, long notInScope) {
        this.deleted = deleted;
        this.notInScope = notInScope;
    }

    public MemoryForgetResponse(StreamInput in) throws IOException {
        super(in);
        // The reads follow writeTo's order, deleted first, so swapping either side would exchange
        // the two counts.
        deleted = in.readVLong();
        notInScope = in.readVLong();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeVLong(deleted);
        out.writeVLong(notInScope);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        return builder.startObject().field("deleted", deleted).field("not_in_scope", notInScope).endObject();
    }

    public long deleted() {
        return deleted;
    }

    /** Requested records that matched nothing <em>within the scope</em>. */
    public long notInScope() {
        return notInScope;
    }
}
