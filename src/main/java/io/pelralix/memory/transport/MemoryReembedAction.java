package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/** Transport action that re-embeds an org's memories from a previous model. */
public class MemoryReembedAction extends ActionType<MemoryReembedResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/org/reembed";

    public static final MemoryReembedAction INSTANCE = new MemoryReembedAction();

    private MemoryReembedAction() {
        super(NAME, MemoryReembedResponse::new);
    }
}
