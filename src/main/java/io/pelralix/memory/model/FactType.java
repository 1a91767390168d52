package io.pelralix.memory.model;

import java.util.Locale;

/** Classification of a fact. */
public enum FactType {
    SEMANTIC,
    PREFERENCE,
    SUMMARY,
    ENTITY,
    ANCHOR;

    /** Wire/index token (lowercase, as stored in {@code fact_type}). */
    public String toWire() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Parse a wire token (case-insensitive). */
    public static FactType fromWire(String s) {
        return valueOf(s.toUpperCase(Locale.ROOT));
    }
}
