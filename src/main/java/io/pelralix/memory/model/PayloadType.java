package io.pelralix.memory.model;

import java.util.Locale;

/** Kind of content a record carries. */
public enum PayloadType {
    /** Human-readable conversational content (a chat turn). */
    CONVERSATIONAL,
    /** Raw structured/non-conversational data. */
    DATA;

    public String toWire() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static PayloadType fromWire(String s) {
        return s == null ? CONVERSATIONAL : valueOf(s.toUpperCase(Locale.ROOT));
    }
}
