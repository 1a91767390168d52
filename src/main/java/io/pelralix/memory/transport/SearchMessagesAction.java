package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/**
 * Scoped search over the messages of one conversation, returning a
 * {@link MessageListResponse}.
 */
public class SearchMessagesAction extends ActionType<MessageListResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/interaction_search";
    public static final SearchMessagesAction INSTANCE = new SearchMessagesAction();

    private SearchMessagesAction() {
        super(NAME, MessageListResponse::new);
    }
}
