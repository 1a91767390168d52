/*
 * The plug-in the node loads: it creates the project's classes and registers every transport
 * action with its handler.
 */
package io.pelralix.memory;

import io.pelralix.core.client.Client;
import io.pelralix.core.plugins.ActionPlugin;
import io.pelralix.memory.provider.ChatCompletionsProvider;
import io.pelralix.memory.provider.EmbeddingClient;
import io.pelralix.memory.transport.*;

import java.util.List;
import java.util.Map;

public class MemoryPlugin implements ActionPlugin {

    @Override
    public List<ActionHandler<?, ?>> getActions(Client client, Map<String, String> settings) {
        Store store = new Store(client);
        EmbeddingClient embeddings = new EmbeddingClient();
        ChatCompletionsProvider llm = ChatCompletionsProvider.fromSettings(settings);
        Memories memories = new Memories(store, embeddings, llm);
        Orgs orgs = new Orgs(store, embeddings);
        Conversations conversations = new Conversations(store);
        Curation curation = new Curation(store, memories, llm, settings);
        Learning learning = new Learning(store, memories, curation, llm);
        return List.of(
            new ActionHandler<>(MemoryRememberAction.INSTANCE, MemoryRememberRequest::new, memories::remember),
            new ActionHandler<>(MemoryRecallAction.INSTANCE, MemoryRecallRequest::new, memories::recall),
            new ActionHandler<>(MemoryForgetAction.INSTANCE, MemoryForgetRequest::new, memories::forget),
            new ActionHandler<>(MemoryListAction.INSTANCE, MemoryListRequest::new, memories::list),
            new ActionHandler<>(MemoryHistoryAction.INSTANCE, MemoryHistoryRequest::new, memories::history),
            new ActionHandler<>(MemoryAuditAction.INSTANCE, MemoryAuditRequest::new, memories::audit),
            new ActionHandler<>(MemoryRollupAction.INSTANCE, MemoryRollupRequest::new, memories::rollup),
            new ActionHandler<>(MemoryDriftAction.INSTANCE, MemoryDriftRequest::new, memories::drift),
            new ActionHandler<>(MemoryOrgPutAction.INSTANCE, MemoryOrgPutRequest::new, orgs::putOrg),
            new ActionHandler<>(MemoryOrgGetAction.INSTANCE, MemoryOrgGetRequest::new, orgs::getOrg),
            new ActionHandler<>(MemoryModelPutAction.INSTANCE, MemoryModelPutRequest::new, orgs::putModel),
            new ActionHandler<>(MemoryModelGetAction.INSTANCE, MemoryOrgGetRequest::new, orgs::getModel),
            new ActionHandler<>(MemoryStatsAction.INSTANCE, MemoryOrgGetRequest::new, orgs::stats),
            new ActionHandler<>(MemoryUsageAction.INSTANCE, MemoryOrgGetRequest::new, orgs::usage),
            new ActionHandler<>(MemoryUsageAllAction.INSTANCE, MemoryUsageAllRequest::new, orgs::usageAll),
            new ActionHandler<>(MemoryReembedAction.INSTANCE, MemoryReembedRequest::new, orgs::reembed),
            new ActionHandler<>(MemoryRelayoutAction.INSTANCE, MemoryRelayoutRequest::new, orgs::relayout),
            new ActionHandler<>(MemoryRelayoutStatusAction.INSTANCE, MemoryRelayoutRequest::new, orgs::relayoutStatus),
            new ActionHandler<>(ConversationCreateAction.INSTANCE, ConversationCreateRequest::new, conversations::create),
            new ActionHandler<>(ConversationGetAction.INSTANCE, ConversationGetRequest::new, conversations::get),
            new ActionHandler<>(ConversationListAction.INSTANCE, ConversationListRequest::new, conversations::list),
            new ActionHandler<>(ConversationUpdateAction.INSTANCE, ConversationUpdateRequest::new, conversations::update),
            new ActionHandler<>(ConversationDeleteAction.INSTANCE, ConversationDeleteRequest::new, conversations::delete),
            new ActionHandler<>(InteractionCreateAction.INSTANCE, InteractionCreateRequest::new,
                conversations::createInteraction),
            new ActionHandler<>(InteractionGetAction.INSTANCE, InteractionGetRequest::new, conversations::getInteraction),
            new ActionHandler<>(InteractionListAction.INSTANCE, InteractionListRequest::new,
                conversations::listInteractions),
            new ActionHandler<>(InteractionUpdateAction.INSTANCE, InteractionUpdateRequest::new,
                conversations::updateInteraction),
            new ActionHandler<>(InteractionTracesAction.INSTANCE, InteractionTracesRequest::new, conversations::traces),
            new ActionHandler<>(SearchConversationsAction.INSTANCE, SearchConversationsRequest::new,
                conversations::searchConversations),
            new ActionHandler<>(SearchMessagesAction.INSTANCE, SearchMessagesRequest::new, conversations::searchMessages),
            new ActionHandler<>(MemoryConversationBackfillAction.INSTANCE, MemoryConversationBackfillRequest::new,
                conversations::backfill),
            new ActionHandler<>(MemoryCurateAction.INSTANCE, MemoryCurateRequest::new, curation::curate),
            new ActionHandler<>(MemoryCurateProfileGetAction.INSTANCE, MemoryCurateProfileRequest::new,
                curation::getProfile),
            new ActionHandler<>(MemoryCurateProfilePutAction.INSTANCE, MemoryCurateProfileRequest::new,
                curation::putProfile),
            new ActionHandler<>(MemoryLearnAction.INSTANCE, MemoryLearnRequest::new, learning::learn),
            new ActionHandler<>(MemoryLearnStatusAction.INSTANCE, MemoryLearnJobRequest::new, learning::status),
            new ActionHandler<>(MemoryLearnCancelAction.INSTANCE, MemoryLearnJobRequest::new, learning::cancel)
        );
    }
}
