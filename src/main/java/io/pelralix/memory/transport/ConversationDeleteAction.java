/*
 * Registers the conversation-delete transport action by name as one shared instance; its replies
 * decode as ConversationAckResponse.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/** Transport action: delete a conversation set. */
public class ConversationDeleteAction extends ActionType<ConversationAckResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/conversation_delete";
    public static final ConversationDeleteAction INSTANCE = new ConversationDeleteAction();

    private ConversationDeleteAction() {
        super(NAME, ConversationAckResponse::new);
    }
}
