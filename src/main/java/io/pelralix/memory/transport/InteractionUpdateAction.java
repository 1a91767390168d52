/*
 * Registers the interaction-update operation under a fixed action name, with replies decoded as
 * the acknowledgement type ConversationAckResponse.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

public class InteractionUpdateAction extends ActionType<ConversationAckResponse> {
    public static final String NAME = "cluster:admin/lucenia/memory/interaction_update";
    public static final InteractionUpdateAction INSTANCE = new InteractionUpdateAction();

    private InteractionUpdateAction() { super(NAME, ConversationAckResponse::new); }
}
