/*
 * Carries one memory write: a scope, text and/or a base64 image, a role, a fact type, a pin flag,
 * string tags, an optional parent id and trace number, and whether to run inference and with which
 * extraction strategies. The three shorter constructors supply null image, mime, parent and trace
 * values, infer false and no strategies, then delegate to the full constructor, which normalizes
 * nulls and blanks. The stream constructor reverses writeTo field by field. validate accepts the
 * request when content or an image is present.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.model.ExtractionStrategy;
import io.pelralix.memory.model.FactType;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Remember a new memory within a scope.
 *
 * <p>The request needs non-blank {@code content}, a base64 {@code image}, or both.
 */
public class MemoryRememberRequest extends ActionRequest {

    private final MemoryScope scope;
    private final String content;
    private final String role;
    private final FactType factType;
    private final boolean pinned;
    private final Map<String, String> tags;
    private final String image;
    private final String imageMime;
    private final String parentId;
    private final Integer traceNumber;
    private final boolean infer;
    private final List<ExtractionStrategy> strategies;

    public MemoryRememberRequest(MemoryScope scope, String content, String role, FactType factType,
                                 boolean pinned, Map<String, String> tags) {
        this(scope, content, role, factType, pinned, tags, null, null);
    }

    public MemoryRememberRequest(MemoryScope scope, String content, String role, FactType factType,
                                 boolean pinned, Map<String, String> tags, String image, String imageMime) {
        this(scope, content, role, factType, pinned, tags, image, imageMime, null, null);
    }

    public MemoryRememberRequest(MemoryScope scope, String content, String role, FactType factType,
                                 boolean pinned, Map<String, String> tags, String image, String imageMime,
                                 String parentId, Integer traceNumber) {
        this(scope, content, role, factType, pinned, tags, image, imageMime, parentId, traceNumber, false, List.of());
    }

    public MemoryRememberRequest(MemoryScope scope, String content, String role, FactType factType,
                                 boolean pinned, Map<String, String> tags, String image, String imageMime,
                                 String parentId, Integer traceNumber, boolean infer,
                                 List<ExtractionStrategy> strategies) {
        // A null scope becomes a scope of five nulls, so scope() and writeTo's scope.writeTo call
        // never dereference null.
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.content = content;
        this.role = role;
        this.factType = factType;
        this.pinned = pinned;
        // Null tags become an empty map. A non-null map is kept as given, not copied.
        this.tags = tags == null ? Map.of() : tags;
        // Blank image text counts as no image. Example: "  " is stored as null, so neither image()
        // nor the wire ever carries a blank image.
        this.image = (image == null || image.isBlank()) ? null : image;
        this.imageMime = imageMime;
        // A blank parent id is stored as null, the same way, so parentId() returns either a
        // non-blank id or null.
        this.parentId = (parentId == null || parentId.isBlank()) ? null : parentId;
        this.traceNumber = traceNumber;
        this.infer = infer;
        // A null list becomes List.of(). Otherwise List.copyOf makes an unmodifiable snapshot of
        // the caller's list.
        this.strategies = strategies == null ? List.of() : List.copyOf(strategies);
    }

    public MemoryRememberRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = new MemoryScope(in);
        String c = in.readString();
        // The content travels as a plain string, with "" meaning none: writeTo turns null into "",
        // and this line turns it back. Example: a null content is sent as "" and read back as
        // null. A caller's "" also arrives as null, while a blank like " " arrives unchanged.
        this.content = c.isEmpty() ? null : c;
        this.role = in.readOptionalString();
        // fact_type rides the wire in its wire form; null when absent.
        String ft = in.readOptionalString();
        // The wire string is converted back with FactType.fromWire. A missing value stays null
        // rather than being defaulted.
        this.factType = ft == null ? null : FactType.fromWire(ft);
        this.pinned = in.readBoolean();
        this.tags = in.readMap(StreamInput::readString, StreamInput::readString);
        this.image = in.readOptionalString();
        this.imageMime = in.readOptionalString();
        this.parentId = in.readOptionalString();
        this.traceNumber = in.readOptionalInt();
        this.infer = in.readBoolean();
        // The strategies are read as their wire strings and mapped through
        // ExtractionStrategy.fromWire in list order. Stream.toList yields an unmodifiable list.
        this.strategies = in.readStringList().stream()
                .map(ExtractionStrategy::fromWire)
                .toList();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        // This is the counterpart of the "" to null mapping in the stream constructor.
        out.writeString(content == null ? "" : content);
        out.writeOptionalString(role);
        out.writeOptionalString(factType == null ? null : factType.toWire());
        out.writeBoolean(pinned);
        out.writeMap(tags, StreamOutput::writeString, StreamOutput::writeString);
        out.writeOptionalString(image);
        out.writeOptionalString(imageMime);
        out.writeOptionalString(parentId);
        out.writeOptionalInt(traceNumber);
        out.writeBoolean(infer);
        // Each strategy is sent as its toWire string, keeping list order, so the reading side can
        // map it back with fromWire.
        out.writeStringCollection(strategies.stream().map(ExtractionStrategy::toWire).toList());
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        boolean hasContent = content != null && !content.isBlank();
        boolean hasImage = image != null && !image.isBlank();
        // Example: content " " with no image fails. Content null with an image passes, and so does
        // text with an image.
        if (!hasContent && !hasImage) {
            e = ValidateActions.addValidationError("content is required (or an image)", e);
        }
        return e;
    }

    public MemoryScope scope() {
        return scope;
    }

    public String content() {
        return content;
    }

    public String role() {
        return role;
    }

    public FactType factType() {
        return factType;
    }

    public boolean pinned() {
        return pinned;
    }

    public Map<String, String> tags() {
        return tags;
    }

    /** Base64 image bytes, or {@code null} for a text-only memory. */
    public String image() {
        return image;
    }

    /** MIME type of {@link #image()}; may be {@code null}. */
    public String imageMime() {
        return imageMime;
    }

    /** The parent message id, or {@code null} when none was given. */
    public String parentId() {
        return parentId;
    }

    /** Per-session ordinal, or {@code null} when none was given. */
    public Integer traceNumber() {
        return traceNumber;
    }

    /** Whether to run inference on this memory. */
    public boolean infer() {
        return infer;
    }

    /** Extraction strategies riding {@link #infer()}; never null. */
    public List<ExtractionStrategy> strategies() {
        return strategies;
    }
}
