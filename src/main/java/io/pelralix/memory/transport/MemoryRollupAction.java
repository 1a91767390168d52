/*
 * Registers rollup under NAME and decodes replies with MemoryRollupResponse's stream constructor;
 * INSTANCE is the only object.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/** Transport action for a memory rollup. */
public class MemoryRollupAction extends ActionType<MemoryRollupResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/rollup";

    public static final MemoryRollupAction INSTANCE = new MemoryRollupAction();

    private MemoryRollupAction() {
        super(NAME, MemoryRollupResponse::new);
    }
}
