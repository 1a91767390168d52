/*
 * Groups documents into time windows by a prefix of their date, as the profile's window setting
 * decides, and gives each window a digest of its documents' ids and content digests. Windows come
 * out sorted by key, and documents without a date are collected last under the undated key. older
 * tells whether a window's year lies well before a reference date.
 */
package io.pelralix.memory.learn;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Slices a document stream into deterministic windows and fingerprints each
 *  one. */
public final class Windows {

    public static final String UNDATED = "undated";

    private Windows() {}

    public record Window(String key, List<LearnDocument> documents, String digest) {
    }

    /** Ordered windows: sorted by key (lexical order is chronological for
     *  YYYY and YYYY-MM), undated set last of all. Each window's documents
     *  keep the caller's order. */
    public static List<Window> plan(LearnProfile profile, List<LearnDocument> documents) {
        TreeMap<String, List<LearnDocument>> byWindow = new TreeMap<>();
        List<LearnDocument> undated = new ArrayList<>();
        for (LearnDocument d : documents) {
            String date = d.date();
            if (date == null) {
                undated.add(d);
                continue;
            }
            // month takes the YYYY-MM prefix, all puts every dated document in one window, and any
            // other value takes the year; a date shorter than the prefix makes substring throw.
            String key = switch (profile.window()) {
                case "month" -> date.substring(0, 7);
                case "all" -> "all";
                default -> date.substring(0, 4);
            };
            byWindow.computeIfAbsent(key, k -> new ArrayList<>()).add(d);
        }
        List<Window> out = new ArrayList<>();
        for (Map.Entry<String, List<LearnDocument>> e : byWindow.entrySet()) {
            out.add(new Window(e.getKey(), List.copyOf(e.getValue()), digest(e.getValue())));
        }
        if (!undated.isEmpty()) {
            out.add(new Window(UNDATED, List.copyOf(undated), digest(undated)));
        }
        return out;
    }

    /** The digest covers id + content digest of every document and nothing
     *  else, independent of document order. */
    public static String digest(List<LearnDocument> documents) {
        List<String> parts = new ArrayList<>();
        for (LearnDocument d : documents) {
            parts.add(d.effectiveId() + ":" + d.digest());
        }
        // Sorting makes the digest independent of document order; the newline written after each
        // part keeps different splits of the same characters from hashing alike.
        parts.sort(String::compareTo);
        try {
            MessageDigest m = MessageDigest.getInstance("SHA-256");
            for (String p : parts) {
                m.update(p.getBytes(StandardCharsets.UTF_8));
                m.update((byte) '\n');
            }
            // The 64-character hex SHA-256 value is cut to its first 32 characters, which is 128
            // bits.
            return HexFormat.of().formatHex(m.digest()).substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /** True when the window's year is more than one year before the reference
     *  date's year; keys that don't start with a year are never older. */
    public static boolean older(String windowKey, String referenceDate) {
        if (windowKey.length() < 4 || !Character.isDigit(windowKey.charAt(0))) {
            return false;
        }
        int year = Integer.parseInt(windowKey.substring(0, 4));
        // With a reference year Y, a window of year Y-2 or earlier is older and one of year Y-1 is
        // not; the reference must begin with a four-digit year or parseInt throws.
        return year < Integer.parseInt(referenceDate.substring(0, 4)) - 1;
    }
}
