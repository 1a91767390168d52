/*
 * Reports the model settings in effect for an org and user: the effective model name, its
 * dimension and the list of allowed models. Instances are built directly or read from a stream,
 * and writeTo writes the same fields in the same order. toXContent renders them as one flat JSON
 * object with allowed_models as an array.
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

public class MemoryModelGetResponse extends ActionResponse implements ToXContentObject {
    private final String org;
    private final String user;
    private final String effectiveModel;
    private final int dimension;
    private final List<String> allowedModels;

    public MemoryModelGetResponse(String org, String user, String effectiveModel, int dimension,
                                  List<String> allowedModels) {
        this.org = org;
        this.user = user;
        this.effectiveModel = effectiveModel;
        this.dimension = dimension;
        // The list is stored as passed, with no copy and no null default, so writeTo and
        // toXContent use whatever list the caller gave.
        this.allowedModels = allowedModels;
    }

    public MemoryModelGetResponse(StreamInput in) throws IOException {
        super(in);
        // org and user use the required string form while effectiveModel is optional, so only
        // effectiveModel may be null on the wire.
        this.org = in.readString();
        this.user = in.readString();
        this.effectiveModel = in.readOptionalString();
        // dimension travels as a VInt, paired with writeVInt in writeTo.
        this.dimension = in.readVInt();
        this.allowedModels = in.readStringList();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(org);
        out.writeString(user);
        out.writeOptionalString(effectiveModel);
        out.writeVInt(dimension);
        out.writeStringCollection(allowedModels);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("org", org);
        builder.field("user", user);
        // effective_model goes to the builder without a null check, so this field is written even
        // when no model is set.
        builder.field("effective_model", effectiveModel);
        builder.field("dimension", dimension);
        builder.startArray("allowed_models");
        // Each allowed model becomes one array element, in list order.
        for (String m : allowedModels) builder.value(m);
        builder.endArray();
        builder.endObject();
        return builder;
    }

    public String org() { return org; }
    public String user() { return user; }
    public String effectiveModel() { return effectiveModel; }
    public int dimension() { return dimension; }
    public List<String> allowedModels() { return allowedModels; }
}
