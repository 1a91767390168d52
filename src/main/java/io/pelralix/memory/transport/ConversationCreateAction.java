/*
 * Registers the conversation-create transport action under a fixed name as one shared instance
 * whose replies decode as ConversationCreateResponse.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/** Transport action: create a conversation set. */
public class ConversationCreateAction extends ActionType<ConversationCreateResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/conversation_create";
    public static final ConversationCreateAction INSTANCE = new ConversationCreateAction();

    private ConversationCreateAction() {
        // The reader reference decodes each reply from the stream.
        super(NAME, ConversationCreateResponse::new);
    }
}
