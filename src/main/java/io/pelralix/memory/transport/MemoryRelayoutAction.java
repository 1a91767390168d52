/*
 * Registers the relayout action as a singleton under its cluster name, decoding replies with
 * MemoryRelayoutResponse's stream constructor.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/**
 * Starts (or reports on) the relayout of an org's memories.
 */
public class MemoryRelayoutAction extends ActionType<MemoryRelayoutResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/org/relayout";

    public static final MemoryRelayoutAction INSTANCE = new MemoryRelayoutAction();

    private MemoryRelayoutAction() {
        super(NAME, MemoryRelayoutResponse::new);
    }
}
