/*
 * Wraps a list of per-org usage records for transport and renders them as an orgs array, with each
 * element written by OrgUsage itself.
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

/** Per-org usage figures, one {@link OrgUsage} per org. */
public class MemoryUsageResponse extends ActionResponse implements ToXContentObject {

    private final List<OrgUsage> orgs;

    public MemoryUsageResponse(List<OrgUsage> orgs) {
        // Null becomes an empty list and any other list is copied into an immutable one, so later
        // changes to the caller's list do not alter the response; List.copyOf also rejects null
        // elements.
        this.orgs = orgs == null ? List.of() : List.copyOf(orgs);
    }

    public MemoryUsageResponse(StreamInput in) throws IOException {
        super(in);
        this.orgs = in.readList(OrgUsage::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeList(orgs);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.startArray("orgs");
        for (OrgUsage o : orgs) {
            o.toXContent(builder, params);
        }
        builder.endArray();
        return builder.endObject();
    }

    public List<OrgUsage> orgs() {
        return orgs;
    }
}
