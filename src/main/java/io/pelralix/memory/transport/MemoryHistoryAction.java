/*
 * Registers the history action under its transport name and decodes replies with the stream
 * constructor of MemoryHistoryResponse.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

public class MemoryHistoryAction extends ActionType<MemoryHistoryResponse> {
    public static final String NAME = "cluster:admin/lucenia/memory/history";
    public static final MemoryHistoryAction INSTANCE = new MemoryHistoryAction();
    private MemoryHistoryAction() { super(NAME, MemoryHistoryResponse::new); }
}
