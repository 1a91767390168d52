/*
 * Declares the memory-list action as a singleton that pairs its name with MemoryListResponse's
 * stream constructor for decoding replies.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/** The {@code cluster:admin/lucenia/memory/list} transport action. */
public class MemoryListAction extends ActionType<MemoryListResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/list";

    public static final MemoryListAction INSTANCE = new MemoryListAction();

    private MemoryListAction() {
        super(NAME, MemoryListResponse::new);
    }
}
