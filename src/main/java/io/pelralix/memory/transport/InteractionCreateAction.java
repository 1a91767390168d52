/*
 * Registers the interaction-create operation under a fixed action name and has the transport layer
 * decode replies with the InteractionCreateResponse stream constructor.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

public class InteractionCreateAction extends ActionType<InteractionCreateResponse> {
    public static final String NAME = "cluster:admin/lucenia/memory/interaction_create";
    public static final InteractionCreateAction INSTANCE = new InteractionCreateAction();

    private InteractionCreateAction() { super(NAME, InteractionCreateResponse::new); }
}
