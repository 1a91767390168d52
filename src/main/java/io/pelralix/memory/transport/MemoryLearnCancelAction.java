/*
 * Declares the action that cancels a learn job. It answers with the same MemoryLearnResponse type
 * as the learn action, decoded through that class's stream constructor.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/** {@code cluster:admin/lucenia/memory/learn/cancel} — cancel a learn job. */
public class MemoryLearnCancelAction extends ActionType<MemoryLearnResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/learn/cancel";
    public static final MemoryLearnCancelAction INSTANCE = new MemoryLearnCancelAction();

    private MemoryLearnCancelAction() {
        super(NAME, MemoryLearnResponse::new);
    }
}
