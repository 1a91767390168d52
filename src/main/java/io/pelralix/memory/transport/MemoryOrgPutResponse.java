/*
 * Holds an org's registered embedding config as sent back after a put: org, model, dimension, a
 * creation time in milliseconds, the optional provider settings and an optional note. It crosses
 * nodes through the stream constructor and writeTo, which share one field order, and it renders to
 * JSON through toXContent. Only org, model, dimension and created_at are always handed to the
 * builder. Every other string goes through writeOptional, so a null value leaves its key out.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;

/** The registered org config, echoed back: model + dimension + provider config + when. */
public class MemoryOrgPutResponse extends ActionResponse implements ToXContentObject {

    private final String org;
    private final String model;
    private final int dimension;
    /**
     * Sent with writeLong rather than a variable-length form. The JSON created_at is this raw
     * number, not a formatted date.
     */
    private final long createdAtMillis;
    private final String provider;
    private final String endpoint;
    private final String region;
    private final String gcpProject;
    private final String gcpLocation;
    private final String azureApiVersion;
    private final String azureVisionModelVersion;
    /** Optional note about the outcome; omitted from the output when null. */
    private final String note;

    public MemoryOrgPutResponse(String org, String model, int dimension, long createdAtMillis,
                                String provider, String endpoint, String region, String gcpProject,
                                String gcpLocation, String azureApiVersion, String azureVisionModelVersion,
                                String note) {
        this.org = org;
        this.model = model;
        this.dimension = dimension;
        this.createdAtMillis = createdAtMillis;
        this.provider = provider;
        this.endpoint = endpoint;
        this.region = region;
        this.gcpProject = gcpProject;
        this.gcpLocation = gcpLocation;
        this.azureApiVersion = azureApiVersion;
        this.azureVisionModelVersion = azureVisionModelVersion;
        this.note = note;
    }

    public MemoryOrgPutResponse(StreamInput in) throws IOException {
        super(in);
        // The order here must match writeTo field for field; a mismatch shifts every later read.
        this.org = in.readString();
        this.model = in.readOptionalString();
        this.dimension = in.readVInt();
        this.createdAtMillis = in.readLong();
        this.provider = in.readOptionalString();
        this.endpoint = in.readOptionalString();
        this.region = in.readOptionalString();
        this.gcpProject = in.readOptionalString();
        this.gcpLocation = in.readOptionalString();
        this.azureApiVersion = in.readOptionalString();
        this.azureVisionModelVersion = in.readOptionalString();
        // The note is the last field on the wire. Any new field must be appended in the same place
        // in both the stream constructor and writeTo.
        this.note = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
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
        out.writeOptionalString(note);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("org", org);
        // The model is always passed to the builder, even when null, unlike the fields from
        // provider onward, which are skipped when null.
        builder.field("model", model);
        builder.field("dimension", dimension);
        // The JSON key is created_at, while the Java field is createdAtMillis; the value is
        // written unchanged.
        builder.field("created_at", createdAtMillis);
        writeOptional(builder, "provider", provider);
        writeOptional(builder, "endpoint", endpoint);
        writeOptional(builder, "region", region);
        writeOptional(builder, "gcp_project", gcpProject);
        writeOptional(builder, "gcp_location", gcpLocation);
        writeOptional(builder, "azure_api_version", azureApiVersion);
        writeOptional(builder, "azure_vision_model_version", azureVisionModelVersion);
        // The note follows the same rule as the provider settings and is absent from the JSON when
        // null.
        writeOptional(builder, "note", note);
        return builder.endObject();
    }

    /**
     * Keeps absent values out of the JSON rather than emitting them. Example: with provider "x"
     * and region null, the object has a provider key but no region key.
     */
    private static void writeOptional(XContentBuilder builder, String field, String value) throws IOException {
        if (value != null) {
            builder.field(field, value);
        }
    }

    public String org() {
        return org;
    }

    public String model() {
        return model;
    }

    public int dimension() {
        return dimension;
    }

    public long createdAtMillis() {
        return createdAtMillis;
    }

    public String provider() {
        return provider;
    }

    public String endpoint() {
        return endpoint;
    }

    public String region() {
        return region;
    }

    public String gcpProject() {
        return gcpProject;
    }

    public String gcpLocation() {
        return gcpLocation;
    }

    public String azureApiVersion() {
        return azureApiVersion;
    }

    public String azureVisionModelVersion() {
        return azureVisionModelVersion;
    }

    public String note() {
        return note;
    }
}
