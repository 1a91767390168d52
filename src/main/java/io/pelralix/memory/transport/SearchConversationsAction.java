/*
 * Registers the conversation search transport action under its name and ties it to
 * ConversationListResponse, whose stream constructor decodes each reply.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/**
 * Scoped search over conversations, returning a {@link ConversationListResponse}.
 */
public class SearchConversationsAction extends ActionType<ConversationListResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/conversation_search";
    public static final SearchConversationsAction INSTANCE = new SearchConversationsAction();

    private SearchConversationsAction() {
        super(NAME, ConversationListResponse::new);
    }
}
