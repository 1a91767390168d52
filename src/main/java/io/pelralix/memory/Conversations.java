/*
 * The conversation jobs: conversations and their interactions on the org's conversation and
 * message indices (the conversation id is the scope's session), traces, search, and the backfill
 * from the older shared indices.
 */
package io.pelralix.memory;

import io.pelralix.common.action.ActionListener;
import io.pelralix.core.client.Client;
import io.pelralix.core.search.builder.SearchSourceBuilder;
import io.pelralix.core.security.auth.VerifiedOrg;
import io.pelralix.memory.model.AuditOp;
import io.pelralix.memory.model.ConversationMetaView;
import io.pelralix.memory.model.MemoryScope;
import io.pelralix.memory.model.MessageRecord;
import io.pelralix.memory.transport.ConversationAckResponse;
import io.pelralix.memory.transport.ConversationCreateRequest;
import io.pelralix.memory.transport.ConversationCreateResponse;
import io.pelralix.memory.transport.ConversationDeleteRequest;
import io.pelralix.memory.transport.ConversationGetRequest;
import io.pelralix.memory.transport.ConversationGetResponse;
import io.pelralix.memory.transport.ConversationListRequest;
import io.pelralix.memory.transport.ConversationListResponse;
import io.pelralix.memory.transport.ConversationUpdateRequest;
import io.pelralix.memory.transport.InteractionCreateRequest;
import io.pelralix.memory.transport.InteractionCreateResponse;
import io.pelralix.memory.transport.InteractionGetRequest;
import io.pelralix.memory.transport.InteractionGetResponse;
import io.pelralix.memory.transport.InteractionListRequest;
import io.pelralix.memory.transport.InteractionTracesRequest;
import io.pelralix.memory.transport.InteractionUpdateRequest;
import io.pelralix.memory.transport.MemoryConversationBackfillRequest;
import io.pelralix.memory.transport.MemoryConversationBackfillResponse;
import io.pelralix.memory.transport.MessageListResponse;
import io.pelralix.memory.transport.SearchConversationsRequest;
import io.pelralix.memory.transport.SearchMessagesRequest;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves the conversation and interaction requests by reading and writing the caller's org indices
 * through store.client(), recording an audit entry, then answering the listener on the calling
 * thread.
 */
public final class Conversations {

    /**
     * A scope built with no fields set; backfill audits under it because one run moves documents
     * for many orgs rather than for one caller scope.
     */
    private static final MemoryScope NO_SCOPE = MemoryScope.builder().build();

    private final Store store;

    public Conversations(Store store) {
        this.store = store;
    }

    public void create(VerifiedOrg caller, ConversationCreateRequest req, ActionListener<ConversationCreateResponse> listener) {
        // A random UUID with its hyphens removed, so 32 hex characters; it becomes both the
        // document id and the session of the stored scope, which is how a conversation id equals
        // its scope's session.
        String id = UUID.randomUUID().toString().replace("-", "");
        // One instant serves as both created and updated time, so a new conversation starts with
        // the two equal.
        Instant now = Instant.now();
        store.client().index(Store.conversationsIndex(caller.org()), id, new ConversationMetaView(session(req.scope(), id),
            req.name(), req.applicationType(), req.additionalInfo(), now, now));
        // The count is 1 because exactly one document was written.
        store.audit(caller.org(), AuditOp.CONVERSATION_CREATE, req.scope(), caller, id, 1);
        listener.onResponse(new ConversationCreateResponse(id));
    }

    public void get(VerifiedOrg caller, ConversationGetRequest req, ActionListener<ConversationGetResponse> listener) {
        // Null both when the id is absent and when the stored scope does not match the request's,
        // so the audit count and the response cannot tell the two apart.
        ConversationMetaView c = conversation(caller.org(), req.scope(), req.conversationId());
        store.audit(caller.org(), AuditOp.CONVERSATION_GET, req.scope(), caller, req.conversationId(), c == null ? 0 : 1);
        listener.onResponse(new ConversationGetResponse(c));
    }

    public void list(VerifiedOrg caller, ConversationListRequest req, ActionListener<ConversationListResponse> listener) {
        // Only the scope filter applies, with no extra clauses; paging comes from the request's
        // from and size, newest update first.
        List<ConversationMetaView> out = conversations(store.search(Store.conversationsIndex(caller.org()),
            Store.scoped(req.scope(), List.of(), List.of()), req.from(), req.size(),
            ConversationMetaView.UPDATED_TIME, "desc"));
        store.audit(caller.org(), AuditOp.CONVERSATION_LIST, req.scope(), caller, null, out.size());
        listener.onResponse(new ConversationListResponse(out));
    }

    public void update(VerifiedOrg caller, ConversationUpdateRequest req, ActionListener<ConversationAckResponse> listener) {
        ConversationMetaView c = conversation(caller.org(), req.scope(), req.conversationId());
        if (c != null) {
            // The stored info is copied and then overwritten by the request's entries, so keys the
            // request omits survive: stored {a=1, b=2} plus request {b=3} gives {a=1, b=3}.
            Map<String, String> info = new HashMap<>(c.additionalInfo());
            info.putAll(req.additionalInfo());
            // The whole document is rewritten under the same id; scope, application type and
            // created time are carried over, the name only changes when one is given, and the
            // fresh updated time moves the conversation to the top of list.
            store.client().index(Store.conversationsIndex(caller.org()), c.conversationId(), new ConversationMetaView(
                c.scope(), req.name() != null ? req.name() : c.name(), c.applicationType(), info, c.createdTime(),
                Instant.now()));
        }
        store.audit(caller.org(), AuditOp.CONVERSATION_UPDATE, req.scope(), caller, req.conversationId(), c == null ? 0 : 1);
        // The ack is true only when the conversation was found in the caller's scope, whether or
        // not anything in the request differed.
        listener.onResponse(new ConversationAckResponse(c != null));
    }

    /** Deletes the conversation and its interactions. */
    public void delete(VerifiedOrg caller, ConversationDeleteRequest req, ActionListener<ConversationAckResponse> listener) {
        String org = caller.org();
        ConversationMetaView c = conversation(org, req.scope(), req.conversationId());
        if (c != null) {
            // The conversation document goes first, then the messages that carry its id.
            store.client().delete(Store.conversationsIndex(org), c.conversationId());
            // Messages are matched by the conversation id term alone, from offset 0 with
            // Store.BATCH as the search size; each hit is deleted by id.
            for (Client.Hit h : store.search(Store.messagesIndex(org),
                    Store.term(MessageRecord.CONVERSATION_ID, c.conversationId()), 0, Store.BATCH, null, null)) {
                store.client().delete(Store.messagesIndex(org), h.id());
            }
        }
        store.audit(org, AuditOp.CONVERSATION_DELETE, req.scope(), caller, req.conversationId(), c == null ? 0 : 1);
        listener.onResponse(new ConversationAckResponse(c != null));
    }

    public void createInteraction(VerifiedOrg caller, InteractionCreateRequest req,
                                  ActionListener<InteractionCreateResponse> listener) {
        String org = caller.org();
        // The lookup applies the scope check, and the throw comes before any write, so no message
        // is stored for a conversation the caller cannot see.
        ConversationMetaView c = conversation(org, req.scope(), req.conversationId());
        if (c == null) {
            throw new IllegalArgumentException("conversation [" + req.conversationId() + "] not found");
        }
        Instant now = Instant.now();
        // A null id lets the index assign one; that returned id is what the response and the audit
        // report. The message's scope takes the conversation id as its session.
        String id = store.client().index(Store.messagesIndex(org), null, new MessageRecord(null,
            session(req.scope(), c.conversationId()), req.input(), req.promptTemplate(), req.response(), req.origin(),
            req.additionalInfo(), req.parentInteractionId(), req.traceNumber(), now));
        // The conversation is rewritten with only its updated time changed to the message's time,
        // so it ranks first in list after new activity.
        store.client().index(Store.conversationsIndex(org), c.conversationId(), new ConversationMetaView(c.scope(),
            c.name(), c.applicationType(), c.additionalInfo(), c.createdTime(), now));
        store.audit(org, AuditOp.INTERACTION_CREATE, req.scope(), caller, id, 1);
        listener.onResponse(new InteractionCreateResponse(id));
    }

    public void getInteraction(VerifiedOrg caller, InteractionGetRequest req, ActionListener<InteractionGetResponse> listener) {
        // Same rule as get: a message outside the caller's scope reads as absent.
        MessageRecord m = message(caller.org(), req.scope(), req.messageId());
        store.audit(caller.org(), AuditOp.INTERACTION_GET, req.scope(), caller, req.messageId(), m == null ? 0 : 1);
        listener.onResponse(new InteractionGetResponse(m));
    }

    /** The conversation's interactions, oldest first. */
    public void listInteractions(VerifiedOrg caller, InteractionListRequest req, ActionListener<MessageListResponse> listener) {
        // Scope filter plus a conversation id term, sorted by created time ascending, with the
        // request's paging.
        List<MessageRecord> out = messages(store.search(Store.messagesIndex(caller.org()), Store.scoped(req.scope(),
                List.of(), List.of(Store.term(MessageRecord.CONVERSATION_ID, req.conversationId()))),
            req.from(), req.size(), MessageRecord.CREATED_TIME, "asc"));
        store.audit(caller.org(), AuditOp.INTERACTION_LIST, req.scope(), caller, req.conversationId(), out.size());
        listener.onResponse(new MessageListResponse(out));
    }

    public void updateInteraction(VerifiedOrg caller, InteractionUpdateRequest req,
                                  ActionListener<ConversationAckResponse> listener) {
        MessageRecord m = message(caller.org(), req.scope(), req.messageId());
        if (m != null) {
            // Same merge as update: request entries win, stored keys the request omits are kept.
            Map<String, String> info = new HashMap<>(m.additionalInfo());
            info.putAll(req.additionalInfo());
            // Only the response and additional info can change; the created time is kept so the
            // message keeps its place in listInteractions' order.
            store.client().index(Store.messagesIndex(caller.org()), m.id(), new MessageRecord(m.id(), m.scope(), m.input(),
                m.promptTemplate(), req.response() != null ? req.response() : m.response(), m.origin(), info,
                m.parentInteractionId(), m.traceNumber(), m.createdTime()));
        }
        store.audit(caller.org(), AuditOp.INTERACTION_UPDATE, req.scope(), caller, req.messageId(), m == null ? 0 : 1);
        listener.onResponse(new ConversationAckResponse(m != null));
    }

    /** The interactions under a parent, by trace number. */
    public void traces(VerifiedOrg caller, InteractionTracesRequest req, ActionListener<MessageListResponse> listener) {
        // Children of one parent interaction, ordered by trace number ascending, starting at
        // offset 0 with Store.BATCH as the size.
        List<MessageRecord> out = messages(store.search(Store.messagesIndex(caller.org()), Store.scoped(req.scope(),
                List.of(), List.of(Store.term(MessageRecord.PARENT_INTERACTION_ID, req.parentInteractionId()))),
            0, Store.BATCH, MessageRecord.TRACE_NUMBER, "asc"));
        store.audit(caller.org(), AuditOp.INTERACTION_TRACES, req.scope(), caller, req.parentInteractionId(), out.size());
        listener.onResponse(new MessageListResponse(out));
    }

    public void searchConversations(VerifiedOrg caller, SearchConversationsRequest req,
                                    ActionListener<ConversationListResponse> listener) {
        // The caller's own search source is used, with its query wrapped by the scope filter, so
        // paging and sorting are whatever the caller set.
        List<ConversationMetaView> out = conversations(store.client().search(Store.conversationsIndex(caller.org()),
            scoped(req.source(), req.scope(), List.of())));
        store.audit(caller.org(), AuditOp.CONVERSATION_SEARCH, req.scope(), caller, null, out.size());
        listener.onResponse(new ConversationListResponse(out));
    }

    public void searchMessages(VerifiedOrg caller, SearchMessagesRequest req, ActionListener<MessageListResponse> listener) {
        // The scope filter and a conversation id term sit on top of the caller's query.
        List<MessageRecord> out = messages(store.client().search(Store.messagesIndex(caller.org()), scoped(req.source(),
            req.scope(), List.of(Store.term(MessageRecord.CONVERSATION_ID, req.conversationId())))));
        store.audit(caller.org(), AuditOp.INTERACTION_SEARCH, req.scope(), caller, req.conversationId(), out.size());
        listener.onResponse(new MessageListResponse(out));
    }

    /** Moves the shared conversation and message indices into the org-scoped ones. */
    public void backfill(VerifiedOrg caller, MemoryConversationBackfillRequest req,
                         ActionListener<MemoryConversationBackfillResponse> listener) {
        // The org used for documents that carry no tenant field, and the org the audit entry is
        // written under.
        String fallback = Store.org(caller, req.defaultOrg());
        // Slot 0 counts conversations and slot 1 messages, matching the loop index over moves.
        long[] migrated = new long[2];
        boolean truncated = false;
        String[] moves = {Store.SHARED_CONVERSATIONS, Store.SHARED_MESSAGES};
        for (int i = 0; i < moves.length; i++) {
            // One more than Store.BATCH is asked for so a single extra hit shows that more remain:
            // with a batch of 100, 101 hits sets truncated and only 100 are moved.
            List<Client.Hit> hits = store.search(moves[i], Map.of("match_all", Map.of()), 0, Store.BATCH + 1, null, null);
            truncated |= hits.size() > Store.BATCH;
            for (Client.Hit h : hits.subList(0, Math.min(Store.BATCH, hits.size()))) {
                Object tenant = h.source().get(MemoryScope.TENANT);
                // The document's tenant field picks the target org; a document whose tenant is "x"
                // lands in x's index, one without it in the fallback org.
                String org = tenant != null ? String.valueOf(tenant) : fallback;
                // Index 0 goes to the conversations index and index 1 to the messages index,
                // keeping the document id and its source unchanged.
                store.client().index(i == 0 ? Store.conversationsIndex(org) : Store.messagesIndex(org), h.id(), h.source());
                // Deleting each moved source document means a later run's match_all search starts
                // from what is left.
                if (req.dropSource()) {
                    store.client().delete(moves[i], h.id());
                }
                migrated[i]++;
            }
        }
        // The shared indices are removed only when the caller asked to drop the source and neither
        // search ran over a batch; a truncated run leaves them for another pass and reports
        // dropped as false.
        boolean dropped = req.dropSource() && !truncated;
        if (dropped) {
            store.client().deleteIndex(Store.SHARED_CONVERSATIONS);
            store.client().deleteIndex(Store.SHARED_MESSAGES);
        }
        // The audit count is the total across both indices.
        store.audit(fallback, AuditOp.CONVERSATION_BACKFILL, NO_SCOPE, caller, null, migrated[0] + migrated[1]);
        listener.onResponse(new MemoryConversationBackfillResponse(fallback, migrated[0], migrated[1], dropped, truncated));
    }

    private ConversationMetaView conversation(String org, MemoryScope scope, String id) {
        // A get by id on the org's conversation index; the scope check on the returned source
        // decides whether the caller may see it.
        Map<String, Object> src = store.client().get(Store.conversationsIndex(org), id);
        return src == null || !Store.inScope(scope, src) ? null : ConversationMetaView.fromSource(id, src);
    }

    private MessageRecord message(String org, MemoryScope scope, String id) {
        // A get by id on the org's message index, checked against the scope in the same way as
        // conversations.
        Map<String, Object> src = store.client().get(Store.messagesIndex(org), id);
        return src == null || !Store.inScope(scope, src) ? null : MessageRecord.fromSource(id, src);
    }

    /** The caller's query with the scope filter and {@code extra} on top. */
    private static SearchSourceBuilder scoped(SearchSourceBuilder source, MemoryScope scope, List<Object> extra) {
        // Without a caller source a new builder is used.
        SearchSourceBuilder s = source != null ? source : new SearchSourceBuilder();
        // The builder's existing query is passed in as one clause next to the scope filter and the
        // extra terms, and the combined query replaces it on the same builder.
        return s.query(Store.scoped(scope, List.of(s.query()), extra));
    }

    private static MemoryScope session(MemoryScope s, String id) {
        // Every field is copied except the session, which becomes the given id: a scope with agent
        // "a" and any session becomes agent "a" with session set to the conversation id.
        return new MemoryScope(s.tenant(), s.namespace(), s.agent(), id, s.user());
    }

    private static List<ConversationMetaView> conversations(List<Client.Hit> hits) {
        // Hits are turned into views in the order the search returned them.
        List<ConversationMetaView> out = new ArrayList<>();
        hits.forEach(h -> out.add(ConversationMetaView.fromSource(h.id(), h.source())));
        return out;
    }

    private static List<MessageRecord> messages(List<Client.Hit> hits) {
        // Hits are turned into message records in search order, each taking its document id.
        List<MessageRecord> out = new ArrayList<>();
        hits.forEach(h -> out.add(MessageRecord.fromSource(h.id(), h.source())));
        return out;
    }
}
