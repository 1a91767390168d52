/*
 * Registers the fetch of trace interactions under a fixed action name, reusing MessageListResponse
 * to decode the returned message list.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

public class InteractionTracesAction extends ActionType<MessageListResponse> {
    public static final String NAME = "cluster:admin/lucenia/memory/interaction_traces";
    public static final InteractionTracesAction INSTANCE = new InteractionTracesAction();

    private InteractionTracesAction() { super(NAME, MessageListResponse::new); }
}
