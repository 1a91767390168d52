/*
 * Registers the conversation backfill operation under a fixed action name, decoding the result
 * summary with the MemoryConversationBackfillResponse stream constructor.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

public class MemoryConversationBackfillAction extends ActionType<MemoryConversationBackfillResponse> {
    public static final String NAME = "cluster:admin/lucenia/memory/conversation/backfill";
    public static final MemoryConversationBackfillAction INSTANCE = new MemoryConversationBackfillAction();

    private MemoryConversationBackfillAction() {
        super(NAME, MemoryConversationBackfillResponse::new);
    }
}
