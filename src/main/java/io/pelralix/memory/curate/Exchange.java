/*
 * Holds the user message and assistant reply of the newest conversation turn. Null becomes an
 * empty string, so the stream format and callers never see null. writeTo and the stream
 * constructor mirror each other, and isEmpty reports when both sides are blank.
 */
package io.pelralix.memory.curate;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;

import java.io.IOException;

/**
 * The newest turn of the conversation, as the curator sees it.
 *
 * @param user The user's latest message, possibly blank.
 * @param assistant The reply just written.
 */
public record Exchange(String user, String assistant) implements Writeable {

	/**
	 * Creates an exchange, turning an absent message into the empty string.
	 *
	 * @param user The user's message, possibly blank.
	 * @param assistant The reply written.
	 */
	public Exchange {
		user = user == null ? "" : user;
		assistant = assistant == null ? "" : assistant;
	}

	/**
	 * Reads an exchange in the order {@link #writeTo} wrote it.
	 *
	 * @param in The stream to read from.
	 * @throws IOException On a read error.
	 */
	public Exchange(final StreamInput in) throws IOException {
		// readString is used rather than an optional read because the constructor guarantees both
		// fields are non-null when written.
		this(in.readString(), in.readString());
	}

	@Override
	public void writeTo(final StreamOutput out) throws IOException {
		out.writeString(user);
		out.writeString(assistant);
	}

	/**
	 * Whether neither turn carries anything.
	 *
	 * @return {@code true} if both turns are blank.
	 */
	public boolean isEmpty() {
		// Whitespace-only turns count as blank, so an exchange of "  " and "\n" is empty even
		// though neither string has length zero.
		return user.isBlank() && assistant.isBlank();
	}
}
