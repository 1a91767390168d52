/*
 * Registers the conversation-list transport action by name as one shared instance whose replies
 * decode as ConversationListResponse.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/** Transport action: list conversation sets in the caller's scope. */
public class ConversationListAction extends ActionType<ConversationListResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/conversation_list";
    public static final ConversationListAction INSTANCE = new ConversationListAction();

    private ConversationListAction() {
        super(NAME, ConversationListResponse::new);
    }
}
