/*
 * Registers the curate transport action under its wire name; INSTANCE is the only instance, and
 * replies are rebuilt with MemoryCurateResponse's stream constructor.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/**
 * {@code cluster:admin/lucenia/memory/curate} — one turn or a batch of facts, judged against the
 * scope's operating profile.
 */
public class MemoryCurateAction extends ActionType<MemoryCurateResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/curate";
    public static final MemoryCurateAction INSTANCE = new MemoryCurateAction();

    private MemoryCurateAction() {
        super(NAME, MemoryCurateResponse::new);
    }
}
