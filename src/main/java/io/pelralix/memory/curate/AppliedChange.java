/*
 * Records one change a curation batch made to the store, together with the reason codes that
 * allowed it. The record can be written to and read back from a binary stream, and rendered as
 * JSON. The compact constructor normalises the code list. The stream constructor reads fields in
 * exactly the order writeTo writes them. toXContent emits only the fields that are set, so an ADD
 * shows no before or replaces.
 */
package io.pelralix.memory.curate;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;

/**
 * One change a batch made to the store, and the rules that allowed it.
 *
 * @param op What happened: ADD, UPDATE or DELETE.
 * @param id The store id of the memory written, if the batch wrote one.
 * @param replaces The id of the memory deleted, if this update replaced one.
 * @param before The memory's text before the change, for updates.
 * @param after The text now held, for adds and updates.
 * @param kind The memory's kind.
 * @param pinned Whether the memory is pinned.
 * @param codes The rules that allowed it.
 */
public record AppliedChange(
	CurateOp.Type op,
	String id,
	String replaces,
	String before,
	String after,
	String kind,
	boolean pinned,
	List<ReasonCode> codes
) implements Writeable, ToXContentObject {

	/**
	 * Creates a change, copying its rule list and treating an absent one as
	 * empty.
	 *
	 * @param op The change made.
	 * @param id The memory written, if the batch wrote one.
	 * @param replaces The memory deleted, if this update replaced one.
	 * @param before The memory's text before the change.
	 * @param after The memory's text after the change.
	 * @param kind The memory's kind.
	 * @param pinned Whether it was pinned.
	 * @param codes The rules that allowed it.
	 */
	public AppliedChange {
		// The list is copied so later changes to the caller's list cannot reach the record. Null
		// becomes an empty list so writeTo and toXContent can iterate codes without a null check.
		codes = codes == null ? List.of() : List.copyOf(codes);
	}

	/**
	 * Reads a change in the order {@link #writeTo} wrote it.
	 *
	 * @param in The stream to read from.
	 * @throws IOException On a read error.
	 */
	public AppliedChange(final StreamInput in) throws IOException {
		// Each read must match its write in writeTo by position and type. Adding, removing or
		// reordering a field on only one side misreads every field after it.
		this(
			in.readEnum(CurateOp.Type.class),
			in.readOptionalString(),
			in.readOptionalString(),
			in.readOptionalString(),
			in.readOptionalString(),
			in.readOptionalString(),
			in.readBoolean(),
			in.readList(reader -> reader.readEnum(ReasonCode.class))
		);
	}

	@Override
	public void writeTo(final StreamOutput out) throws IOException {
		out.writeEnum(op);
		out.writeOptionalString(id);
		out.writeOptionalString(replaces);
		out.writeOptionalString(before);
		out.writeOptionalString(after);
		out.writeOptionalString(kind);
		out.writeBoolean(pinned);
		out.writeCollection(codes, StreamOutput::writeEnum);
	}

	@Override
	public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
		builder.startObject();
		// op is always written, so a null op fails here. The wire name is the lowercased constant:
		// UPDATE becomes update.
		builder.field("op", op.toWire());
		if (id != null) builder.field("id", id);
		if (replaces != null) builder.field("replaces", replaces);
		if (before != null) builder.field("before", before);
		if (after != null) builder.field("after", after);
		if (kind != null) builder.field("kind", kind);
		builder.field("pinned", pinned);
		builder.startArray("rules");
		// The rules array is always present, and is empty when no codes were recorded, because the
		// constructor turned a null list into an empty one.
		for (final ReasonCode code : codes) builder.value(code.toWire());
		builder.endArray();
		return builder.endObject();
	}
}
