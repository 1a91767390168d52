/*
 * Carries a recall query as a scope, an optional text query, an optional image with its MIME type,
 * a budget k and an optional decay half-life. The shorter constructors chain to the six-argument
 * one, which normalises a null scope, a non-positive k and a blank image. On the wire a missing
 * query is sent as an empty string. writeTo and the stream constructor must keep the same field
 * order. validate requires a query or an image and bounds the half-life.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;

/**
 * Everything recall needs: the partition (scope), the query, and the budget {@code k}.
 */
public class MemoryRecallRequest extends ActionRequest {

    /** Default number of memories to return. */
    public static final int DEFAULT_K = 10;

    private final MemoryScope scope;
    private final String query;
    private final int k;
    private final String image;
    private final String imageMime;

    /**
     * The caller's decay half-life override, in days. {@code 0} disables
     * decay for this request; {@code null} means no override.
     */
    private final Double decayHalfLifeDays;

    /** Upper bound for {@code decayHalfLifeDays} (about one decade). */
    public static final double MAX_DECAY_HALF_LIFE_DAYS = 3650.0;

    public MemoryRecallRequest(final MemoryScope scope, final String query, final int k) {
        this(scope, query, k, null, null);
    }

    /**
     * A recall carrying a natural-language {@code query}, an optional {@code image},
     * and an optional {@code decayHalfLifeDays} override. {@code decayHalfLifeDays} is
     * {@code null} for no override, {@code 0} to disable decay, or a positive value (days).
     */
    public MemoryRecallRequest(final MemoryScope scope, final String query, final int k,
                               final String image, final String imageMime, final Double decayHalfLifeDays) {
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.query = query;
        // A k of zero or less falls back to DEFAULT_K. For example, k=0 or k=-5 gives 10, while
        // k=3 stays 3.
        this.k = k <= 0 ? DEFAULT_K : k;
        // A blank image is dropped to null so it counts as absent, but imageMime is kept as given
        // even then.
        this.image = (image == null || image.isBlank()) ? null : image;
        this.imageMime = imageMime;
        this.decayHalfLifeDays = decayHalfLifeDays;
    }

    /** A recall carrying a natural-language {@code query} and an optional {@code image}. */
    public MemoryRecallRequest(final MemoryScope scope, final String query, final int k,
                               final String image, final String imageMime) {
        this(scope, query, k, image, imageMime, null);
    }

    public MemoryRecallRequest(final StreamInput in) throws IOException {
        super(in);
        this.scope = new MemoryScope(in);
        // Query travels as a plain string; empty means no query.
        final String q = in.readString();
        this.query = q.isEmpty() ? null : q;
        // No fallback is needed here because the sending side's constructor has already replaced a
        // non-positive k.
        this.k = in.readVInt();
        this.image = in.readOptionalString();
        this.imageMime = in.readOptionalString();
        this.decayHalfLifeDays = in.readOptionalDouble();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        // The stream constructor turns this empty string back into null, so an empty-string query
        // also arrives as null.
        out.writeString(query == null ? "" : query);
        out.writeVInt(k);
        out.writeOptionalString(image);
        out.writeOptionalString(imageMime);
        out.writeOptionalDouble(decayHalfLifeDays);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        // Whitespace-only text counts as no query, so a request with query "  " and no image
        // fails.
        final boolean hasQuery = query != null && !query.isBlank();
        final boolean hasImage = image != null && !image.isBlank();
        if (!hasQuery && !hasImage) {
            e = ValidateActions.addValidationError("query is required (or an image)", e);
        }
        // NaN is tested explicitly because both range comparisons are false for NaN and would let
        // it pass. Zero is allowed; 3650.0 passes and 3650.5 fails.
        if (decayHalfLifeDays != null
            && (decayHalfLifeDays.isNaN()
                || decayHalfLifeDays < 0.0
                || decayHalfLifeDays > MAX_DECAY_HALF_LIFE_DAYS)) {
            e = ValidateActions.addValidationError(
                "decay_half_life_days must be between 0 (no decay) and 3650", e);
        }
        return e;
    }

    public MemoryScope scope() { return scope; }
    public String query() { return query; }
    public int k() { return k; }

    /** Caller's decay half-life override (days), or {@code null}. */
    public Double decayHalfLifeDays() { return decayHalfLifeDays; }

    /** Optional query image, or {@code null}. */
    public String image() { return image; }

    /** MIME type of {@link #image()} (e.g. {@code image/png}). */
    public String imageMime() { return imageMime; }
}
