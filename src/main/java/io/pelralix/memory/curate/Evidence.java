package io.pelralix.memory.curate;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The evidence tag that makes a batch idempotent.
 *
 * <p>Each proposal hashes its own evidence, and the fingerprints join into a
 * space-separated tag that keeps the most recent ones.
 */
public final class Evidence {

	/** Bounds the tag so a long-lived memory under many batches keeps a small payload. */
	public static final int MAX = 32;

	private Evidence() {}

	/**
	 * Hashes one proposed memory to its tag fragment, so a repeat of the same work folds
	 * onto the tag of the memory it already wrote.
	 *
	 * @param kind The memory's kind.
	 * @param text The fact to store.
	 * @return Sixteen hex characters, stable across restatements of the same fact.
	 */
	public static String fingerprint(final String kind, final String text) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			final byte[] hash = digest.digest(((kind == null ? "" : kind) + "\u0000" + FactText.norm(text)).getBytes(StandardCharsets.UTF_8));

			return HexFormat.of().formatHex(hash, 0, 8);
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 not available", e);
		}
	}

	/**
	 * The proposed memory's fingerprint, as its tag fragment.
	 *
	 * @param proposal The proposed memory.
	 * @return Its fingerprint.
	 */
	public static String of(final CurateOp proposal) {
		return fingerprint(proposal.kind(), proposal.text());
	}

	/**
	 * Splits a tag into its fingerprints.
	 *
	 * @param tag The raw tag.
	 * @return The individual fingerprints in tag order.
	 */
	public static Set<String> parse(final String tag) {
		final Set<String> out = new LinkedHashSet<>();
		if (tag == null) {
			return out;
		}

		for (final String f : tag.trim().split("\\s+")) {
			if (!f.isEmpty()) {
				out.add(f);
			}
		}

		return out;
	}

	/**
	 * Folds new fingerprints into an existing tag so the most recent batches win, and the
	 * list cannot grow to dominate the payload.
	 *
	 * @param before The existing fingerprints.
	 * @param added Fingerprints to fold in.
	 * @return The joined tag, or {@code null} if empty.
	 */
	public static String join(final Collection<String> before, final Collection<String> added) {
		final Set<String> all = new LinkedHashSet<>(before);
		for (final String f : added) {
			all.remove(f);
			all.add(f);
		}

		if (all.isEmpty()) {
			return null;
		}

		final List<String> list = new ArrayList<>(all);

		return String.join(" ", list.subList(Math.max(0, list.size() - MAX), list.size()));
	}
}
