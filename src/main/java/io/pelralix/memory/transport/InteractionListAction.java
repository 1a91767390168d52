/*
 * Registers the listing of a conversation's interactions under a fixed action name, reusing
 * MessageListResponse to decode the returned messages.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

public class InteractionListAction extends ActionType<MessageListResponse> {
    public static final String NAME = "cluster:admin/lucenia/memory/interaction_list";
    public static final InteractionListAction INSTANCE = new InteractionListAction();

    private InteractionListAction() { super(NAME, MessageListResponse::new); }
}
