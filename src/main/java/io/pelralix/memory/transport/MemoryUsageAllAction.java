package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/** Cross-org usage read returning one {@link OrgUsage} per org. */
public class MemoryUsageAllAction extends ActionType<MemoryUsageResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/usage/all";
    public static final MemoryUsageAllAction INSTANCE = new MemoryUsageAllAction();

    private MemoryUsageAllAction() {
        super(NAME, MemoryUsageResponse::new);
    }
}
