/*
 * Registers the lookup of a single interaction by id under a fixed action name, decoding replies
 * with the InteractionGetResponse stream constructor.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

public class InteractionGetAction extends ActionType<InteractionGetResponse> {
    public static final String NAME = "cluster:admin/lucenia/memory/interaction_get";
    public static final InteractionGetAction INSTANCE = new InteractionGetAction();

    private InteractionGetAction() { super(NAME, InteractionGetResponse::new); }
}
