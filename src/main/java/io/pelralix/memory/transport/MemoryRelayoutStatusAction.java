/*
 * Declares the relayout status-fetch action as a singleton that shares MemoryRelayoutResponse with
 * the start action, so both replies decode the same status map.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/**
 * Fetches an org's current relayout status.
 */
public class MemoryRelayoutStatusAction extends ActionType<MemoryRelayoutResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/org/relayout/status";

    public static final MemoryRelayoutStatusAction INSTANCE = new MemoryRelayoutStatusAction();

    private MemoryRelayoutStatusAction() {
        super(NAME, MemoryRelayoutResponse::new);
    }
}
