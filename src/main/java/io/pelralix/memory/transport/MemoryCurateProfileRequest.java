/*
 * Carries an organization label, an optional JSON profile body and a delete flag for the profile
 * actions. The stream constructor reads the fields in the order writeTo writes them, after the
 * parent's header. validate() checks the label against the pattern that organization put requests
 * use and fully parses the body, so a malformed profile is refused before any handler sees it.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.curate.CurateProfile;
import io.pelralix.memory.curate.OpParser;

import java.io.IOException;

/**
 * {@code cluster:admin/lucenia/memory/curate/profile/{get,put}} — the organization's operating
 * profile.
 *
 * <ul>
 *   <li>{@code get} — the profile in force;</li>
 *   <li>{@code put} — store it; the body is the profile as JSON (at most 256KB);</li>
 *   <li>{@code delete} — remove it ({@code delete: true}).</li>
 * </ul>
 */
public class MemoryCurateProfileRequest extends ActionRequest {

    private final String org;
    private final String body;
    private final boolean delete;

    public MemoryCurateProfileRequest(String org, String body, boolean delete) {
        this.org = org;
        this.body = body;
        this.delete = delete;
    }

    public MemoryCurateProfileRequest(StreamInput in) throws IOException {
        super(in);
        org = in.readOptionalString();
        body = in.readOptionalString();
        delete = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(org);
        out.writeOptionalString(body);
        out.writeBoolean(delete);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        // A null org skips the label check; only a present label that fails the pattern is an
        // error.
        if (org != null && !MemoryOrgPutRequest.ORG_PATTERN.matcher(org).matches()) {
            e = ValidateActions.addValidationError("[org] is not a valid organization label", e);
        }
        if (body != null) {
            // 262144 is 256 × 1024. The limit counts chars rather than encoded bytes, and an
            // oversized body is not parsed at all.
            if (body.length() > 262144) {
                e = ValidateActions.addValidationError("a curate profile may be at most 256KB", e);
            } else {
                try {
                    // With no org, the literal "profile" is passed as the label so parsing still
                    // runs. The parsed profile is thrown away; only the exception matters.
                    CurateProfile.parse(org == null ? "profile" : org, OpParser.parseObject(body));
                } catch (IllegalArgumentException ex) {
                    e = ValidateActions.addValidationError("invalid curate profile: " + ex.getMessage(), e);
                }
            }
        }
        return e;
    }

    public String org() {
        return org;
    }

    public String body() {
        return body;
    }

    public boolean delete() {
        return delete;
    }
}
