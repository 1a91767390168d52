/*
 * Registers the conversation-update transport action by name as one shared instance; its replies
 * decode as ConversationAckResponse, the same type delete uses.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/** Transport action: update a conversation set. */
public class ConversationUpdateAction extends ActionType<ConversationAckResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/conversation_update";
    public static final ConversationUpdateAction INSTANCE = new ConversationUpdateAction();

    private ConversationUpdateAction() {
        super(NAME, ConversationAckResponse::new);
    }
}
