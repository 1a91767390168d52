/* Stand-in for the host node (not the real host): settings, plug-ins, in-memory indices, a client per caller. */
package io.pelralix.core.node;

import io.pelralix.core.client.Client;
import io.pelralix.core.plugins.ActionPlugin;
import io.pelralix.core.security.auth.VerifiedOrg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Node {

    private final Map<String, String> settings;
    private final Indices indices = new Indices();
    private final Map<String, ActionPlugin.ActionHandler<?, ?>> actions = new HashMap<>();

    public Node(Map<String, String> settings, List<ActionPlugin> plugins) {
        this.settings = Map.copyOf(settings);
        Client system = new Client(this, null);
        for (ActionPlugin plugin : plugins) {
            for (ActionPlugin.ActionHandler<?, ?> h : plugin.getActions(system, this.settings)) {
                actions.put(h.action().name(), h);
            }
        }
    }

    /** A client that calls actions as {@code caller}. */
    public Client client(VerifiedOrg caller) {
        return new Client(this, caller);
    }

    public Map<String, String> settings() {
        return settings;
    }

    public Indices indices() {
        return indices;
    }

    public ActionPlugin.ActionHandler<?, ?> handler(String action) {
        return actions.get(action);
    }
}
