/*
 * Registers the org-put action under its transport name and decodes replies with the stream
 * constructor of MemoryOrgPutResponse.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

public class MemoryOrgPutAction extends ActionType<MemoryOrgPutResponse> {
    public static final String NAME = "cluster:admin/lucenia/memory/org/put";
    public static final MemoryOrgPutAction INSTANCE = new MemoryOrgPutAction();
    private MemoryOrgPutAction() { super(NAME, MemoryOrgPutResponse::new); }
}
