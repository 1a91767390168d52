/*
 * Registers the memory audit listing under a fixed action name, decoding replies with the
 * MemoryAuditResponse stream constructor.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

public class MemoryAuditAction extends ActionType<MemoryAuditResponse> {
    public static final String NAME = "cluster:admin/lucenia/memory/audit";
    public static final MemoryAuditAction INSTANCE = new MemoryAuditAction();

    private MemoryAuditAction() { super(NAME, MemoryAuditResponse::new); }
}
