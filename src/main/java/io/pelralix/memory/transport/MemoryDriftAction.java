/*
 * Registers the memory drift check under a fixed action name, decoding replies with the
 * MemoryDriftResponse stream constructor.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

public class MemoryDriftAction extends ActionType<MemoryDriftResponse> {
    public static final String NAME = "cluster:admin/lucenia/memory/drift/check";
    public static final MemoryDriftAction INSTANCE = new MemoryDriftAction();

    private MemoryDriftAction() { super(NAME, MemoryDriftResponse::new); }
}
