/*
 * One document to learn from, as text, base64 content with its type, or facts and observations
 * already extracted. It serialises through a paired stream constructor and writeTo, and normalises
 * its date to an ISO date or null. When it brings no id, it derives a stable id from a SHA-256
 * digest of all its fields, so the same content always yields the same id.
 */
package io.pelralix.memory.learn;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;
import io.pelralix.memory.curate.CurateOp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * A document to learn from: plain text, a file as base64 bytes, or facts and
 * observations already extracted from it.
 */
public record LearnDocument(
    String id,
    String title,
    String from,         // who sent it
    String asOf,         // the date the document speaks for
    String text,
    String mimeType,     // the type of contentBase64
    String contentBase64,
    List<CurateOp> facts,                   // pre-extracted, filtered like proposed facts
    List<Map<String, Object>> observations) implements Writeable {

    public static final int MAX_TEXT = 1_000_000;

    /**
     * Null lists become empty and both are copied, so isEmpty and the digest never meet a null
     * list.
     */
    public LearnDocument {
        facts = facts == null ? List.of() : List.copyOf(facts);
        observations = observations == null ? List.of() : List.copyOf(observations);
    }

    /**
     * Reads in exactly the order writeTo writes; every string may be absent.
     */
    public LearnDocument(StreamInput in) throws IOException {
        this(in.readOptionalString(), in.readOptionalString(), in.readOptionalString(),
             in.readOptionalString(), in.readOptionalString(), in.readOptionalString(),
             in.readOptionalString(), in.readList(CurateOp::new), in.readList(StreamInput::readMap));
    }

    @Override public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(id);
        out.writeOptionalString(title);
        out.writeOptionalString(from);
        out.writeOptionalString(asOf);
        out.writeOptionalString(text);
        out.writeOptionalString(mimeType);
        out.writeOptionalString(contentBase64);
        out.writeList(facts);
        out.writeCollection(observations, (w, m) -> w.writeMap(m));
    }

    /** True when there is nothing at all to learn from. */
    public boolean isEmpty() {
        // Blank text or blank content counts as absent, so a document made only of whitespace is
        // empty.
        return (text == null || text.isBlank())
            && (contentBase64 == null || contentBase64.isBlank())
            && facts.isEmpty() && observations.isEmpty();
    }

    /** The document's date, or null when there isn't one. */
    public String date() {
        return normaliseDate(asOf);
    }

    /**
     * As an ISO date, or null. A timestamp is cut to its date; undated stays
     * undated rather than invented.
     */
    public static String normaliseDate(String s) {
        // A string longer than ten characters is parsed as an offset timestamp, and its date in
        // its own offset is kept. On failure, the first ten characters are tried as a plain date,
        // so a timestamp without an offset still yields its date. A string that fits neither gives
        // null.
        if (s == null || s.isBlank()) {
            return null;
        }
        String t = s.trim();
        try {
            return t.length() > 10 ? OffsetDateTime.parse(t).toLocalDate().toString()
                                   : LocalDate.parse(t).toString();
        } catch (DateTimeParseException e) {
            try {
                return LocalDate.parse(t.substring(0, Math.min(10, t.length()))).toString();
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    /**
     * The id this document is remembered under: the one it brought, else one
     * derived from its content, so the same document gets the same id.
     */
    public String effectiveId() {
        if (id != null && !id.isBlank()) {
            return id;
        }
        // Only used when no id was brought. It is "d-" plus the first 16 hex digits of the digest,
        // so equal fields always give the same id.
        return "d-" + digest().substring(0, 16);
    }

    /** SHA-256 of the whole document, as hex. */
    public String digest() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String[] parts = {id, title, from, asOf, text, mimeType, contentBase64};
            for (String s : parts) {
                // A null field is hashed as a NUL character and every field ends with a 0x1f byte.
                // This keeps null apart from empty and keeps field boundaries, so title "ab" with
                // sender "c" hashes differently from "a" with "bc".
                md.update((s == null ? "\0" : s).getBytes(StandardCharsets.UTF_8));
                md.update((byte) 0x1f);
            }
            for (CurateOp f : facts) {
                // Each fact is hashed as its text and kind joined by a bar.
                md.update((f.text() + "|" + f.kind()).getBytes(StandardCharsets.UTF_8));
            }
            // Observations are hashed through their string form, so the digest depends on each
            // map's iteration order.
            md.update(String.valueOf(observations).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
