/*
 * Returns a list of org settings, each an OrgInfo record holding the org name, model, dimension,
 * creation time and optional provider connection fields. OrgInfo serializes itself field by field,
 * so the response writes and reads the whole list through it. toXContent renders each record as an
 * object in an orgs array. It always writes org, model, dimension and created_at, and writes the
 * other fields only when they are set.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;

public class MemoryOrgGetResponse extends ActionResponse implements ToXContentObject {
    /**
     * Settings for one org. Only org, dimension and createdAtMillis use non-optional stream forms;
     * every other component may be null.
     */
    public record OrgInfo(String org,
                          String model,
                          int dimension,
                          long createdAtMillis,
                          String provider,
                          String endpoint,
                          String region,
                          String gcpProject,
                          String gcpLocation,
                          String azureApiVersion,
                          String azureVisionModelVersion) implements Writeable {

        public OrgInfo(StreamInput in) throws IOException {
            // The read order must match the record components and writeTo: a required org, an
            // optional model, a VInt dimension, a long time, then seven optional strings.
            this(in.readString(), in.readOptionalString(), in.readVInt(), in.readLong(),
                in.readOptionalString(), in.readOptionalString(), in.readOptionalString(),
                in.readOptionalString(), in.readOptionalString(),
                in.readOptionalString(), in.readOptionalString());
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // Any change to this order must also be made in the stream constructor, or values land
            // in the wrong components.
            out.writeString(org);
            out.writeOptionalString(model);
            out.writeVInt(dimension);
            out.writeLong(createdAtMillis);
            out.writeOptionalString(provider);
            out.writeOptionalString(endpoint);
            out.writeOptionalString(region);
            out.writeOptionalString(gcpProject);
            out.writeOptionalString(gcpLocation);
            out.writeOptionalString(azureApiVersion);
            out.writeOptionalString(azureVisionModelVersion);
        }
    }

    private final List<OrgInfo> orgs;

    public MemoryOrgGetResponse(List<OrgInfo> orgs) {
        // The list is kept as given, not copied.
        this.orgs = orgs;
    }

    public MemoryOrgGetResponse(StreamInput in) throws IOException {
        super(in);
        // Each element is decoded by the OrgInfo stream constructor, which pairs with writeList
        // calling OrgInfo.writeTo.
        this.orgs = in.readList(OrgInfo::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeList(orgs);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.startArray("orgs");
        for (OrgInfo o : orgs) {
            builder.startObject();
            builder.field("org", o.org());
            builder.field("model", o.model());
            builder.field("dimension", o.dimension());
            // created_at is output as the raw millisecond long, not as a formatted date.
            builder.field("created_at", o.createdAtMillis());
            // The provider fields are left out when null, so an org with no provider settings
            // shows only its four core fields.
            writeOptional(builder, "provider", o.provider());
            writeOptional(builder, "endpoint", o.endpoint());
            writeOptional(builder, "region", o.region());
            writeOptional(builder, "gcp_project", o.gcpProject());
            writeOptional(builder, "gcp_location", o.gcpLocation());
            writeOptional(builder, "azure_api_version", o.azureApiVersion());
            writeOptional(builder, "azure_vision_model_version", o.azureVisionModelVersion());
            builder.endObject();
        }
        builder.endArray();
        builder.endObject();
        return builder;
    }

    /**
     * Adds the field only for a non-null value. There is no blank check, so an empty string is
     * still written.
     */
    private static void writeOptional(XContentBuilder builder, String field, String value) throws IOException {
        if (value != null) {
            builder.field(field, value);
        }
    }

    public List<OrgInfo> orgs() { return orgs; }
}
