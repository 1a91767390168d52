/*
 * Registers the conversation-get transport action by name as one shared instance whose replies
 * decode as ConversationGetResponse.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/** Transport action: get a conversation set. */
public class ConversationGetAction extends ActionType<ConversationGetResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/conversation_get";
    public static final ConversationGetAction INSTANCE = new ConversationGetAction();

    private ConversationGetAction() {
        super(NAME, ConversationGetResponse::new);
    }
}
