/*
 * Carries an org's embedding registration between nodes: the target org, a model name and vector
 * dimension, optional provider settings, and a list of allowed models. The two shorter
 * constructors pass null for the settings they lack and an empty allowed-model list, then delegate
 * to the full constructor. The stream constructor and writeTo must keep the same field order.
 * validate reports at most one error, and that error is always about the org.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.security.auth.VerifiedOrg;
import io.pelralix.memory.model.EmbeddingSpec;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Registers an organisation's embedding model, dimension and optional provider
 * settings; only {@code org} is validated.
 */
public class MemoryOrgPutRequest extends ActionRequest {

    /** See {@link VerifiedOrg#ORG_PATTERN}. */
    public static final Pattern ORG_PATTERN = VerifiedOrg.ORG_PATTERN;

    /**
     * Sent with writeString, not the optional form, so the stream constructor always expects a
     * value here, unlike the model and the provider settings.
     */
    private final String org;
    /**
     * Optional on the wire, so a request may carry no model.
     */
    private final String model;
    /**
     * No range check is made on the dimension; it is sent as a variable-length int.
     */
    private final int dimension;
    // Optional per-org embedding-provider settings.
    private final String provider;
    private final String endpoint;
    private final String region;
    private final String gcpProject;
    private final String gcpLocation;
    private final String azureApiVersion;
    private final String azureVisionModelVersion;
    // The models the org may embed with; never null.
    private final List<EmbeddingSpec> allowedModels;

    public MemoryOrgPutRequest(String org, String model, int dimension) {
        // Shortest form: no provider settings and an empty allowed-model list.
        this(org, model, dimension, null, null, null, null, null, null, null, List.of());
    }

    public MemoryOrgPutRequest(String org, String model, int dimension, String provider, String endpoint,
                               String region, String gcpProject, String gcpLocation, String azureApiVersion,
                               String azureVisionModelVersion) {
        // Provider settings are given, but the allowed-model list is empty.
        this(org, model, dimension, provider, endpoint, region, gcpProject, gcpLocation, azureApiVersion,
                azureVisionModelVersion, List.of());
    }

    public MemoryOrgPutRequest(String org, String model, int dimension, String provider, String endpoint,
                               String region, String gcpProject, String gcpLocation, String azureApiVersion,
                               String azureVisionModelVersion, List<EmbeddingSpec> allowedModels) {
        this.org = org;
        this.model = model;
        this.dimension = dimension;
        this.provider = provider;
        this.endpoint = endpoint;
        this.region = region;
        this.gcpProject = gcpProject;
        this.gcpLocation = gcpLocation;
        this.azureApiVersion = azureApiVersion;
        this.azureVisionModelVersion = azureVisionModelVersion;
        // A null list becomes List.of(). Otherwise List.copyOf takes an unmodifiable snapshot, so
        // later changes to the caller's list are not seen here. As List.copyOf does, a null
        // element throws NullPointerException.
        this.allowedModels = allowedModels == null ? List.of() : List.copyOf(allowedModels);
    }

    public MemoryOrgPutRequest(StreamInput in) throws IOException {
        super(in);
        // Reads must follow writeTo's order exactly. A new field has to go in the same position in
        // both methods, or every field after it is misread.
        this.org = in.readString();
        this.model = in.readOptionalString();
        this.dimension = in.readVInt();
        this.provider = in.readOptionalString();
        this.endpoint = in.readOptionalString();
        this.region = in.readOptionalString();
        this.gcpProject = in.readOptionalString();
        this.gcpLocation = in.readOptionalString();
        this.azureApiVersion = in.readOptionalString();
        this.azureVisionModelVersion = in.readOptionalString();
        // Each element is decoded with EmbeddingSpec's stream constructor, pairing with the
        // writeList call at the end of writeTo.
        this.allowedModels = in.readList(EmbeddingSpec::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Base request fields go first, matching the super(in) call in the stream constructor.
        super.writeTo(out);
        out.writeString(org);
        out.writeOptionalString(model);
        out.writeVInt(dimension);
        out.writeOptionalString(provider);
        out.writeOptionalString(endpoint);
        out.writeOptionalString(region);
        out.writeOptionalString(gcpProject);
        out.writeOptionalString(gcpLocation);
        out.writeOptionalString(azureApiVersion);
        out.writeOptionalString(azureVisionModelVersion);
        out.writeList(allowedModels);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        // Because of the else-if, a null or blank org gets only the "required" error, and the
        // pattern is tried only on a non-blank value. Example: org " " yields "org is required",
        // never the pattern message.
        if (org == null || org.isBlank()) {
            e = ValidateActions.addValidationError("org is required", e);
        } else if (!ORG_PATTERN.matcher(org).matches()) {
            // The message embeds the raw regex text from pattern(), so callers see the exact rule
            // the org failed.
            e = ValidateActions.addValidationError("org must match " + ORG_PATTERN.pattern(), e);
        }
        // A null return means the request passed validation.
        return e;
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

    /** The models the org may embed with; empty when none were given. */
    public List<EmbeddingSpec> allowedModels() {
        return allowedModels;
    }
}
