/* Stand-in for the host node's API (not the real host): a plug-in that registers transport actions. */
package io.pelralix.core.plugins;

import io.pelralix.common.action.ActionListener;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.action.ActionType;
import io.pelralix.core.client.Client;
import io.pelralix.core.common.io.stream.Writeable;
import io.pelralix.core.security.auth.VerifiedOrg;

import java.util.List;
import java.util.Map;

public interface ActionPlugin {

    /** The plug-in's actions; {@code client} reaches the node's indices, {@code settings} are the node's. */
    List<ActionHandler<?, ?>> getActions(Client client, Map<String, String> settings);

    /** Runs one request of a caller and answers through the listener. */
    @FunctionalInterface
    interface Handler<Req, Resp> {
        void handle(VerifiedOrg caller, Req request, ActionListener<Resp> listener) throws Exception;
    }

    /** An action, the reader of its request, and its handler. */
    record ActionHandler<Req extends ActionRequest, Resp extends ActionResponse>(
            ActionType<Resp> action, Writeable.Reader<Req> requestReader, Handler<Req, Resp> handler) {
    }
}
