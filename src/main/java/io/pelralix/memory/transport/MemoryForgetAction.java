/*
 * Registers the forget action under its transport name and decodes replies with the stream
 * constructor of MemoryForgetResponse.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

public class MemoryForgetAction extends ActionType<MemoryForgetResponse> {
    public static final String NAME = "cluster:admin/lucenia/memory/forget";
    public static final MemoryForgetAction INSTANCE = new MemoryForgetAction();
    private MemoryForgetAction() { super(NAME, MemoryForgetResponse::new); }
}
