/*
 * Lists the operations recorded in the audit trail, each flagged by whether it only reads, with
 * conversion to and from a lowercase wire name.
 */
package io.pelralix.memory.model;

import java.util.Locale;

public enum AuditOp {
    REMEMBER(false), FORGET(false), ROLLUP(false), REEMBED(false), CONVERSATION_BACKFILL(false),
    RECALL(true), HISTORY(true),
    CONVERSATION_CREATE(false), CONVERSATION_UPDATE(false), CONVERSATION_DELETE(false),
    INTERACTION_CREATE(false), INTERACTION_UPDATE(false),
    CONVERSATION_GET(true), CONVERSATION_LIST(true), INTERACTION_GET(true),
    INTERACTION_LIST(true), INTERACTION_TRACES(true),
    CONVERSATION_SEARCH(true), INTERACTION_SEARCH(true),
    CURATE(false), LEARN(false), RELAYOUT(false), LIST(true);

    private final boolean read;

    AuditOp(boolean read) {
        this.read = read;
    }

    /** True for operations that only read. */
    public boolean isRead() {
        return read;
    }

    public String toWire() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Case is ignored; an unknown name makes valueOf throw IllegalArgumentException.
     */
    public static AuditOp fromWire(String s) {
        return AuditOp.valueOf(s.toUpperCase(Locale.ROOT));
    }
}
