/*
 * Registers the org-get action under its transport name and decodes replies with the stream
 * constructor of MemoryOrgGetResponse.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

public class MemoryOrgGetAction extends ActionType<MemoryOrgGetResponse> {
    public static final String NAME = "cluster:admin/lucenia/memory/org/get";
    public static final MemoryOrgGetAction INSTANCE = new MemoryOrgGetAction();
    private MemoryOrgGetAction() { super(NAME, MemoryOrgGetResponse::new); }
}
