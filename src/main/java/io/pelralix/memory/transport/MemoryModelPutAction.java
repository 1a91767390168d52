/*
 * Registers the model-put action under its transport name and decodes replies with the stream
 * constructor of MemoryModelPutResponse.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

public class MemoryModelPutAction extends ActionType<MemoryModelPutResponse> {
    public static final String NAME = "cluster:admin/lucenia/memory/model/put";
    public static final MemoryModelPutAction INSTANCE = new MemoryModelPutAction();
    private MemoryModelPutAction() { super(NAME, MemoryModelPutResponse::new); }
}
