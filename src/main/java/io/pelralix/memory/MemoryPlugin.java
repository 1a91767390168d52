/*
 * The plug-in the node loads: it creates the project's classes and registers every transport
 * action with its handler.
 */
package io.pelralix.memory;

import io.pelralix.core.client.Client;
import io.pelralix.core.plugins.ActionPlugin;
import io.pelralix.memory.provider.ChatCompletionsProvider;
import io.pelralix.memory.provider.EmbeddingClient;
import io.pelralix.memory.transport.ConversationCreateAction;
import io.pelralix.memory.transport.ConversationCreateRequest;
import io.pelralix.memory.transport.ConversationDeleteAction;
import io.pelralix.memory.transport.ConversationDeleteRequest;
import io.pelralix.memory.transport.ConversationGetAction;
import io.pelralix.memory.transport.ConversationGetRequest;
import io.pelralix.memory.transport.ConversationListAction;
import io.pelralix.memory.transport.ConversationListRequest;
import io.pelralix.memory.transport.ConversationUpdateAction;
import io.pelralix.memory.transport.ConversationUpdateRequest;
import io.pelralix.memory.transport.InteractionCreateAction;
import io.pelralix.memory.transport.InteractionCreateRequest;
import io.pelralix.memory.transport.InteractionGetAction;
import io.pelralix.memory.transport.InteractionGetRequest;
import io.pelralix.memory.transport.InteractionListAction;
import io.pelralix.memory.transport.InteractionListRequest;
import io.pelralix.memory.transport.InteractionTracesAction;
import io.pelralix.memory.transport.InteractionTracesRequest;
import io.pelralix.memory.transport.InteractionUpdateAction;
import io.pelralix.memory.transport.InteractionUpdateRequest;
import io.pelralix.memory.transport.MemoryAuditAction;
import io.pelralix.memory.transport.MemoryAuditRequest;
import io.pelralix.memory.transport.MemoryConversationBackfillAction;
import io.pelralix.memory.transport.MemoryConversationBackfillRequest;
import io.pelralix.memory.transport.MemoryCurateAction;
import io.pelralix.memory.transport.MemoryCurateProfileGetAction;
import io.pelralix.memory.transport.MemoryCurateProfilePutAction;
import io.pelralix.memory.transport.MemoryCurateProfileRequest;
import io.pelralix.memory.transport.MemoryCurateRequest;
import io.pelralix.memory.transport.MemoryDriftAction;
import io.pelralix.memory.transport.MemoryDriftRequest;
import io.pelralix.memory.transport.MemoryForgetAction;
import io.pelralix.memory.transport.MemoryForgetRequest;
import io.pelralix.memory.transport.MemoryHistoryAction;
import io.pelralix.memory.transport.MemoryHistoryRequest;
import io.pelralix.memory.transport.MemoryLearnAction;
import io.pelralix.memory.transport.MemoryLearnCancelAction;
import io.pelralix.memory.transport.MemoryLearnJobRequest;
import io.pelralix.memory.transport.MemoryLearnRequest;
import io.pelralix.memory.transport.MemoryLearnStatusAction;
import io.pelralix.memory.transport.MemoryListAction;
import io.pelralix.memory.transport.MemoryListRequest;
import io.pelralix.memory.transport.MemoryModelGetAction;
import io.pelralix.memory.transport.MemoryModelPutAction;
import io.pelralix.memory.transport.MemoryModelPutRequest;
import io.pelralix.memory.transport.MemoryOrgGetAction;
import io.pelralix.memory.transport.MemoryOrgGetRequest;
import io.pelralix.memory.transport.MemoryOrgPutAction;
import io.pelralix.memory.transport.MemoryOrgPutRequest;
import io.pelralix.memory.transport.MemoryRecallAction;
import io.pelralix.memory.transport.MemoryRecallRequest;
import io.pelralix.memory.transport.MemoryReembedAction;
import io.pelralix.memory.transport.MemoryReembedRequest;
import io.pelralix.memory.transport.MemoryRelayoutAction;
import io.pelralix.memory.transport.MemoryRelayoutRequest;
import io.pelralix.memory.transport.MemoryRelayoutStatusAction;
import io.pelralix.memory.transport.MemoryRememberAction;
import io.pelralix.memory.transport.MemoryRememberRequest;
import io.pelralix.memory.transport.MemoryRollupAction;
import io.pelralix.memory.transport.MemoryRollupRequest;
import io.pelralix.memory.transport.MemoryStatsAction;
import io.pelralix.memory.transport.MemoryUsageAction;
import io.pelralix.memory.transport.MemoryUsageAllAction;
import io.pelralix.memory.transport.MemoryUsageAllRequest;
import io.pelralix.memory.transport.SearchConversationsAction;
import io.pelralix.memory.transport.SearchConversationsRequest;
import io.pelralix.memory.transport.SearchMessagesAction;
import io.pelralix.memory.transport.SearchMessagesRequest;

import java.util.List;
import java.util.Map;

/**
 * Builds the memory services on the node's client and returns every transport action paired with a
 * request reader and the handler method that serves it. One Store wrapping the given client is
 * shared by Memories, Orgs, Conversations, Curation and Learning, one EmbeddingClient by Memories
 * and Orgs, and one chat-completions provider built from the node settings by Memories, Curation
 * and Learning. Construction follows dependencies: Curation takes the Memories instance, and
 * Learning takes both Memories and Curation, so each is built after what it receives. Each handler
 * is a method reference whose signature takes the verified caller, the request and a listener, as
 * the public methods of Memories do, so adding an action means adding a request type and such a
 * method and listing them here.
 */
public class MemoryPlugin implements ActionPlugin {

    /**
     * Every call constructs a fresh Store, embedding client, provider and service set from the
     * client and settings passed in; handlers returned by separate calls share none of these
     * objects.
     */
    @Override
    public List<ActionHandler<?, ?>> getActions(Client client, Map<String, String> settings) {
        // All indices the services touch are reached through this one Store, so Memories, Orgs,
        // Conversations, Curation and Learning read and write through the same client.
        Store store = new Store(client);
        EmbeddingClient embeddings = new EmbeddingClient();
        // The provider is configured only from the settings map; Memories reports a null provider
        // as unset memory.llm.endpoint when an LLM call is attempted.
        ChatCompletionsProvider llm = ChatCompletionsProvider.fromSettings(settings);
        Memories memories = new Memories(store, embeddings, llm);
        // Orgs receives the embedding client but no LLM provider, while Conversations receives
        // only the store.
        Orgs orgs = new Orgs(store, embeddings);
        Conversations conversations = new Conversations(store);
        // Curation is the only service here that also receives the raw settings map, besides the
        // provider factory.
        Curation curation = new Curation(store, memories, llm, settings);
        // Learning is built last because it holds both the Memories and the Curation instances
        // created above.
        Learning learning = new Learning(store, memories, curation, llm);
        // The returned list is immutable; several actions share one request type, e.g. model get,
        // stats and usage all read MemoryOrgGetRequest, relayout and its status share
        // MemoryRelayoutRequest, the curate profile get and put share MemoryCurateProfileRequest,
        // and learn status and cancel share MemoryLearnJobRequest, so the action type alone
        // decides which handler runs.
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
