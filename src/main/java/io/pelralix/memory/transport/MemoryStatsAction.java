/*
 * Registers the embedding stats transport action under its name and binds it to
 * MemoryStatsResponse, whose stream constructor decodes each reply.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/** Reads the active embedding mode and dimension. */
public class MemoryStatsAction extends ActionType<MemoryStatsResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/stats";
    public static final MemoryStatsAction INSTANCE = new MemoryStatsAction();

    private MemoryStatsAction() {
        super(NAME, MemoryStatsResponse::new);
    }
}
