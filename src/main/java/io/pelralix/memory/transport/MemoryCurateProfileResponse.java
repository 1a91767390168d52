/*
 * Returns the outcome of a profile get, put or delete: the org, whether the built-in neutral
 * profile applies, the stored JSON body if any, and an optional result string. profile() rebuilds
 * the effective profile from these fields on every call. toXContent renders that profile as
 * in_force next to the raw body as source.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.memory.curate.CurateProfile;
import io.pelralix.memory.curate.OpParser;

import java.io.IOException;

/**
 * The response of an operating-profile get/put/delete: the profile in force — {@code builtin} tells
 * whether a stored policy shapes it or the neutral defaults do.
 */
public class MemoryCurateProfileResponse extends ActionResponse implements ToXContentObject {

    private final String org;
    private final boolean builtin;
    private final String body;
    private final String result;

    public MemoryCurateProfileResponse(String org, boolean builtin, String body, String result) {
        this.org = org;
        this.builtin = builtin;
        this.body = body;
        this.result = result;
    }

    public MemoryCurateProfileResponse(StreamInput in) throws IOException {
        super(in);
        org = in.readString();
        builtin = in.readBoolean();
        body = in.readOptionalString();
        result = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(org);
        out.writeBoolean(builtin);
        out.writeOptionalString(body);
        out.writeOptionalString(result);
    }

    /** The profile in force: the stored one, or the neutral defaults. */
    public CurateProfile profile() {
        // Either condition is enough for neutral: builtin true ignores any body, and a null body
        // with builtin false also gives neutral.
        if (builtin || body == null) {
            return CurateProfile.neutral();
        }
        // Nothing is cached, so each call parses again. A body that does not parse throws here
        // rather than when the response is built.
        return CurateProfile.parse(org, OpParser.parseObject(body));
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("org", org);
        // The result key is left out entirely when null.
        if (result != null) {
            builder.field("result", result);
        }
        builder.field("builtin", builtin);
        // This writes a field name with no value; the profile's own toXContent must write exactly
        // one value right after it.
        builder.field("in_force");
        profile().toXContent(builder, params);
        if (body != null) {
            // The body is parsed into a structure so it renders as nested JSON rather than as an
            // escaped string.
            builder.field("source", OpParser.parseObject(body));
        }
        return builder.endObject();
    }

    public String org() {
        return org;
    }

    public boolean builtin() {
        return builtin;
    }

    public String body() {
        return body;
    }

    public String result() {
        return result;
    }
}
