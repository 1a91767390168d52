/* Stand-in for the host node's client (not the real host): runs actions and reaches the in-memory indices. */
package io.pelralix.core.client;

import io.pelralix.common.action.ActionListener;
import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.action.ActionType;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;
import io.pelralix.core.node.Indices;
import io.pelralix.core.node.Node;
import io.pelralix.core.plugins.ActionPlugin;
import io.pelralix.core.search.builder.SearchSourceBuilder;
import io.pelralix.core.security.auth.VerifiedOrg;
import io.pelralix.core.xcontent.ToXContent;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class Client {

    /** One search hit: its id, score and source. */
    public record Hit(String id, float score, Map<String, Object> source) {
    }

    private final Node node;
    private final VerifiedOrg caller;

    public Client(Node node, VerifiedOrg caller) {
        this.node = node;
        this.caller = caller;
    }

    /**
     * Validates the request, sends it and its response through their streams as the transport
     * would, and runs the registered handler as this client's caller.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <Req extends ActionRequest, Resp extends ActionResponse> void execute(
            ActionType<Resp> action, Req request, ActionListener<Resp> listener) {
        AtomicBoolean answered = new AtomicBoolean();
        try {
            ActionRequestValidationException invalid = request.validate();
            if (invalid != null) {
                listener.onFailure(invalid);
                return;
            }
            ActionPlugin.ActionHandler handler = node.handler(action.name());
            if (handler == null) {
                throw new IllegalStateException("no handler for action [" + action.name() + "]");
            }
            Object sent = roundTrip(request, handler.requestReader());
            handler.handler().handle(caller, sent, new ActionListener<Resp>() {
                @Override
                public void onResponse(Resp response) {
                    Resp received;
                    try {
                        received = roundTrip(response, action.getResponseReader());
                    } catch (IOException e) {
                        onFailure(e);
                        return;
                    }
                    if (answered.compareAndSet(false, true)) listener.onResponse(received);
                }

                @Override
                public void onFailure(Exception e) {
                    if (answered.compareAndSet(false, true)) listener.onFailure(e);
                }
            });
        } catch (Exception e) {
            if (answered.compareAndSet(false, true)) listener.onFailure(e);
        }
    }

    private static <T> T roundTrip(Writeable value, Writeable.Reader<T> reader) throws IOException {
        StreamOutput out = new StreamOutput();
        value.writeTo(out);
        return reader.read(new StreamInput(out.bytes()));
    }

    /** Stores a document; a null id gets a new one. Returns the id. */
    public String index(String index, String id, Map<String, Object> source) {
        return indices().index(index, id, source);
    }

    /** Stores a document rendered by its own toXContent. */
    public String index(String index, String id, ToXContent doc) {
        return indices().index(index, id, doc);
    }

    /** The document's source, or null when there is none. */
    public Map<String, Object> get(String index, String id) {
        return indices().get(index, id);
    }

    public boolean delete(String index, String id) {
        return indices().delete(index, id);
    }

    /** Hits of the query; an index that does not exist has none. */
    public List<Hit> search(String index, SearchSourceBuilder search) {
        return indices().search(index, search);
    }

    public Set<String> indexNames() {
        return indices().names();
    }

    public long docCount(String index) {
        return indices().docCount(index);
    }

    public long storeBytes(String index) {
        return indices().storeBytes(index);
    }

    public boolean deleteIndex(String index) {
        return indices().deleteIndex(index);
    }

    private Indices indices() {
        return node.indices();
    }
}
