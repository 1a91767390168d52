/*
 * Holds the embedding-generation settings for a memory index and moves them between three forms: a
 * binary stream (the stream constructor and writeTo), a rendered object (toXContent) and a parsed
 * source map (fromSource). merge builds a complete spec by filling this spec's unset fields from a
 * fallback spec. A string field counts as unset when it is null, and the dimension counts as unset
 * when it is zero or less.
 */
package io.pelralix.memory.model;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;

/**
 * The embedding <em>generation</em> choice for a memory index — how to turn text into a vector:
 * provider, model, dimension and the provider-specific settings.
 */
public record EmbeddingSpec(
        String provider, String model, int dimension, String endpoint,
        String region, String gcpProject, String gcpLocation,
        String azureApiVersion, String azureVisionModelVersion) implements Writeable, ToXContentObject {

    /**
     * These key names are shared by toXContent and fromSource, so a rendered spec parses back
     * under the same keys.
     */
    public static final String PROVIDER = "provider";
    public static final String MODEL = "model";
    public static final String DIMENSION = "dimension";
    public static final String ENDPOINT = "endpoint";
    public static final String REGION = "region";
    public static final String GCP_PROJECT = "gcp_project";
    public static final String GCP_LOCATION = "gcp_location";
    public static final String AZURE_API_VERSION = "azure_api_version";
    public static final String AZURE_VISION_MODEL_VERSION = "azure_vision_model_version";

    public EmbeddingSpec(StreamInput in) throws IOException {
        // Fields are read in exactly the order writeTo writes them, so reordering either side
        // breaks decoding. Dimension is a plain VInt rather than an optional value, so it is
        // always present on the stream.
        this(in.readOptionalString(), in.readOptionalString(), in.readVInt(), in.readOptionalString(),
                in.readOptionalString(), in.readOptionalString(), in.readOptionalString(),
                in.readOptionalString(), in.readOptionalString());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(provider);
        out.writeOptionalString(model);
        out.writeVInt(dimension);
        out.writeOptionalString(endpoint);
        out.writeOptionalString(region);
        out.writeOptionalString(gcpProject);
        out.writeOptionalString(gcpLocation);
        out.writeOptionalString(azureApiVersion);
        out.writeOptionalString(azureVisionModelVersion);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // The key order here differs from the stream order; fromSource looks fields up by name, so
        // only the key names matter.
        builder.startObject();
        writeOptional(builder, MODEL, model);
        // A dimension of zero or less is left out. fromSource reads a missing dimension back as 0,
        // so an unset dimension survives a round trip.
        if (dimension > 0) builder.field(DIMENSION, dimension);
        writeOptional(builder, PROVIDER, provider);
        writeOptional(builder, ENDPOINT, endpoint);
        writeOptional(builder, REGION, region);
        writeOptional(builder, GCP_PROJECT, gcpProject);
        writeOptional(builder, GCP_LOCATION, gcpLocation);
        writeOptional(builder, AZURE_API_VERSION, azureApiVersion);
        writeOptional(builder, AZURE_VISION_MODEL_VERSION, azureVisionModelVersion);
        return builder.endObject();
    }

    /**
     * A null value is skipped rather than written as an explicit null.
     */
    private static void writeOptional(XContentBuilder b, String field, String value) throws IOException {
        if (value != null) b.field(field, value);
    }

    public static EmbeddingSpec fromSource(Map<String, Object> src) {
        // Any Number is narrowed with intValue, so 768.9 becomes 768. A non-numeric value such as
        // the string "768", or a missing key, gives 0, which means unset.
        int dim = src.get(DIMENSION) instanceof Number n ? n.intValue() : 0;
        return new EmbeddingSpec(str(src.get(PROVIDER)), str(src.get(MODEL)), dim,
                str(src.get(ENDPOINT)), str(src.get(REGION)), str(src.get(GCP_PROJECT)),
                str(src.get(GCP_LOCATION)), str(src.get(AZURE_API_VERSION)),
                str(src.get(AZURE_VISION_MODEL_VERSION)));
    }

    /**
     * Non-string values are stringified, so a numeric 5 becomes "5".
     */
    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    public EmbeddingSpec merge(EmbeddingSpec fallback) {
        // With no fallback, the result is a copy with the same field values.
        if (fallback == null) {
            return new EmbeddingSpec(provider, model, dimension, endpoint, region, gcpProject, gcpLocation,
                    azureApiVersion, azureVisionModelVersion);
        }
        // Each field is resolved on its own, and this spec wins wherever it is set. For example,
        // if this dimension is 0 and the fallback's is 1536, the result is 1536. If this model is
        // "a" and the fallback's is "b", the result is "a".
        return new EmbeddingSpec(
                provider != null ? provider : fallback.provider,
                model != null ? model : fallback.model,
                dimension > 0 ? dimension : fallback.dimension,
                endpoint != null ? endpoint : fallback.endpoint,
                region != null ? region : fallback.region,
                gcpProject != null ? gcpProject : fallback.gcpProject,
                gcpLocation != null ? gcpLocation : fallback.gcpLocation,
                azureApiVersion != null ? azureApiVersion : fallback.azureApiVersion,
                azureVisionModelVersion != null ? azureVisionModelVersion : fallback.azureVisionModelVersion);
    }
}
