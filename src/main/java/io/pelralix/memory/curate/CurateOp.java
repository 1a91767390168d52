/*
 * Describes one proposed ADD, UPDATE or DELETE against the memory store, with its target id, text,
 * kind and an optional justification. The static factories fill in only the fields each change
 * uses. Because the record is immutable, the with methods and asUpdateOf return modified copies,
 * so a proposal can be rewritten step by step. writeTo and the stream constructor mirror each
 * other field by field. toXContent renders the type's wire name plus whichever fields are set, and
 * the nested Type converts between constants and lowercase wire names.
 */
package io.pelralix.memory.curate;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Locale;

/**
 * A single proposed change to a person's memory.
 *
 * @param type The kind of change proposed.
 * @param id The memory the change concerns, for updates and deletions.
 * @param text The text to store, for adds and updates.
 * @param kind The kind to file the memory under.
 * @param why Optional note on why the change is proposed.
 */
public record CurateOp(Type type, String id, String text, String kind, String why)
	implements Writeable, ToXContentObject {

	/**
	 * Reads a change in the field order {@link #writeTo} wrote.
	 *
	 * @param in The stream to read from.
	 * @throws IOException On a read error.
	 */
	public CurateOp(final StreamInput in) throws IOException {
		// The enum is read first, then the four optional strings in the order id, text, kind, why,
		// matching writeTo. A change to either side must be made on both.
		this(
			in.readEnum(Type.class),
			in.readOptionalString(),
			in.readOptionalString(),
			in.readOptionalString(),
			in.readOptionalString()
		);
	}

	/**
	 * Proposes a new memory under the given kind.
	 *
	 * @param text What to remember.
	 * @param kind The kind to file it under.
	 * @return A descriptor proposing the add.
	 */
	public static CurateOp add(final String text, final String kind) {
		return new CurateOp(Type.ADD, null, text, kind, null);
	}

	/**
	 * Proposes replacing an existing memory's text and kind.
	 *
	 * @param id The memory to update.
	 * @param text The new text.
	 * @param kind The new kind.
	 * @return A descriptor proposing the update.
	 */
	public static CurateOp update(final String id, final String text, final String kind) {
		return new CurateOp(Type.UPDATE, id, text, kind, null);
	}

	/**
	 * Proposes deleting an existing memory.
	 *
	 * @param id The memory to delete.
	 * @return A descriptor proposing the delete.
	 */
	public static CurateOp delete(final String id) {
		// A delete carries only the id, so its text and kind are null and toXContent omits them.
		return new CurateOp(Type.DELETE, id, null, null, null);
	}

	@Override
	public void writeTo(final StreamOutput out) throws IOException {
		out.writeEnum(type);
		out.writeOptionalString(id);
		out.writeOptionalString(text);
		out.writeOptionalString(kind);
		out.writeOptionalString(why);
	}

	/**
	 * Copies this change with different text.
	 *
	 * @param newText The replacement text.
	 * @return A copy with the text swapped.
	 */
	public CurateOp withText(final String newText) {
		return new CurateOp(type, id, newText, kind, why);
	}

	/**
	 * Copies this change under a different kind.
	 *
	 * @param newKind The replacement kind.
	 * @return A copy with the kind swapped.
	 */
	public CurateOp withKind(final String newKind) {
		return new CurateOp(type, id, text, newKind, why);
	}

	/**
	 * Copies this change with a different justification.
	 *
	 * @param newWhy The replacement justification.
	 * @return A copy with the justification swapped.
	 */
	public CurateOp withWhy(final String newWhy) {
		return new CurateOp(type, id, text, kind, newWhy);
	}

	/**
	 * Copies this change as an update of a specific held memory, turning an add into an
	 * edit of what was already written.
	 *
	 * @param targetId The memory being updated.
	 * @return A copy now targeting that memory as an update.
	 */
	public CurateOp asUpdateOf(final String targetId) {
		// Text, kind and why are kept while the type is forced to UPDATE whatever it was before. A
		// DELETE passed here therefore becomes an update with null text.
		return new CurateOp(Type.UPDATE, targetId, text, kind, why);
	}

	@Override
	public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
		builder.startObject();
		// type is used unconditionally, so a change built with a null type fails here.
		builder.field("op", type.toWire());
		if (id != null) builder.field("id", id);
		if (text != null) builder.field("text", text);
		if (kind != null) builder.field("kind", kind);
		if (why != null) builder.field("why", why);
		return builder.endObject();
	}

	/** The kind of change a proposal makes: ADD, UPDATE or DELETE. */
	public enum Type {
		ADD, UPDATE, DELETE;

		/**
		 * The wire name of the change: its constant, lowercased. The inverse
		 * of {@link #parse}.
		 *
		 * @return The lowercase name.
		 */
		public String toWire() {
			return name().toLowerCase(Locale.ROOT);
		}

		/**
		 * Reads a change from its wire name, tolerant of case and whitespace,
		 * and {@code null} for anything that is not one of the three changes.
		 *
		 * @param s The word for the change.
		 * @return The change, or {@code null} if the word is none of them.
		 */
		public static Type parse(final String s) {
			if (s == null) {
				return null;
			}

			// Input is trimmed and lowercased first, so " Update " and "DELETE" both match. Any
			// other word, including an empty string, falls to the default and yields null rather
			// than throwing, so callers must check for null.
			return switch (s.trim().toLowerCase(Locale.ROOT)) {
				case "add" -> ADD;
				case "update" -> UPDATE;
				case "delete" -> DELETE;
				default -> null;
			};
		}
	}
}
