/*
 * Confirms a model assignment by echoing the org, user, model name and dimension. The fields are
 * written to the stream in the order the stream constructor reads them, and toXContent renders
 * them as one flat JSON object.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;

public class MemoryModelPutResponse extends ActionResponse implements ToXContentObject {
    private final String org;
    private final String user;
    private final String model;
    private final int dimension;

    public MemoryModelPutResponse(String org, String user, String model, int dimension) {
        this.org = org;
        this.user = user;
        this.model = model;
        this.dimension = dimension;
    }

    public MemoryModelPutResponse(StreamInput in) throws IOException {
        super(in);
        this.org = in.readString();
        this.user = in.readString();
        // model is optional on the wire, so a null model comes through the round trip, while org
        // and user must be present.
        this.model = in.readOptionalString();
        // The VInt read pairs with writeVInt in writeTo.
        this.dimension = in.readVInt();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(org);
        out.writeString(user);
        out.writeOptionalString(model);
        out.writeVInt(dimension);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("org", org);
        builder.field("user", user);
        // model goes to the builder without a null check, unlike the fields other responses skip
        // when they are absent.
        builder.field("model", model);
        builder.field("dimension", dimension);
        builder.endObject();
        return builder;
    }

    public String org() { return org; }
    public String user() { return user; }
    public String model() { return model; }
    public int dimension() { return dimension; }
}
