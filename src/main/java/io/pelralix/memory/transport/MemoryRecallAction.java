/*
 * Registers recall under NAME and decodes replies with MemoryRecallResponse's stream constructor;
 * INSTANCE is the only object.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/** Transport action for memory recall. */
public class MemoryRecallAction extends ActionType<MemoryRecallResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/recall";

    public static final MemoryRecallAction INSTANCE = new MemoryRecallAction();

    private MemoryRecallAction() {
        super(NAME, MemoryRecallResponse::new);
    }
}
