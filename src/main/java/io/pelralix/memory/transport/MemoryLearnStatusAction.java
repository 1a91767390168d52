/*
 * Registers the status-fetch action as a singleton under its cluster name, decoding replies with
 * MemoryLearnResponse's stream constructor.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/**
 * Fetches a learning job's current status document.
 */
public class MemoryLearnStatusAction extends ActionType<MemoryLearnResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/learn/status";

    public static final MemoryLearnStatusAction INSTANCE = new MemoryLearnStatusAction();

    private MemoryLearnStatusAction() {
        super(NAME, MemoryLearnResponse::new);
    }
}
