/*
 * Registers the model-get action under its transport name and decodes replies with the stream
 * constructor of MemoryModelGetResponse.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

public class MemoryModelGetAction extends ActionType<MemoryModelGetResponse> {
    public static final String NAME = "cluster:admin/lucenia/memory/model/get";
    public static final MemoryModelGetAction INSTANCE = new MemoryModelGetAction();
    private MemoryModelGetAction() { super(NAME, MemoryModelGetResponse::new); }
}
