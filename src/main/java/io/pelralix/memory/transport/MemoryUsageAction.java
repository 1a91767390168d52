/*
 * Registers the per-org usage transport action under its name; replies are rebuilt through
 * MemoryUsageResponse's stream constructor, the same response type the cross-org read uses.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/** Usage read returning per-org storage and embedding figures. */
public class MemoryUsageAction extends ActionType<MemoryUsageResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/usage";
    public static final MemoryUsageAction INSTANCE = new MemoryUsageAction();

    private MemoryUsageAction() {
        super(NAME, MemoryUsageResponse::new);
    }
}
