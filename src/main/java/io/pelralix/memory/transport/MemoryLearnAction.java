/*
 * Declares the learn transport action and its wire name. INSTANCE is the only instance, and
 * replies are decoded with MemoryLearnResponse's stream constructor.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/** {@code cluster:admin/lucenia/memory/learn} — learn documents into the scope's memory. */
public class MemoryLearnAction extends ActionType<MemoryLearnResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/learn";
    public static final MemoryLearnAction INSTANCE = new MemoryLearnAction();

    private MemoryLearnAction() {
        super(NAME, MemoryLearnResponse::new);
    }
}
