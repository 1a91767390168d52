/*
 * Registers the remember action under NAME and decodes its replies with MemoryWriteResponse's
 * stream constructor; INSTANCE is the only object.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/** Transport action for the memory "remember" (write) path. */
public class MemoryRememberAction extends ActionType<MemoryWriteResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/remember";

    public static final MemoryRememberAction INSTANCE = new MemoryRememberAction();

    private MemoryRememberAction() {
        super(NAME, MemoryWriteResponse::new);
    }
}
