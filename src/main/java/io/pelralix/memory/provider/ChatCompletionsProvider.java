/*
 * The LLM over a chat-completions endpoint: the system and user prompts go as messages, and the
 * first choice's message content comes back. Endpoint and default model come from the settings
 * memory.llm.endpoint and memory.llm.model.
 */
package io.pelralix.memory.provider;

import io.pelralix.common.action.ActionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ChatCompletionsProvider implements LlmProvider {

    public static final String ENDPOINT_SETTING = "memory.llm.endpoint";
    public static final String MODEL_SETTING = "memory.llm.model";

    private final String endpoint;
    private final String model;

    public ChatCompletionsProvider(String endpoint, String model) {
        this.endpoint = endpoint;
        this.model = model;
    }

    /** The provider named by the node's settings, or null when no endpoint is set. */
    public static ChatCompletionsProvider fromSettings(Map<String, String> settings) {
        String endpoint = settings.get(ENDPOINT_SETTING);
        return endpoint == null || endpoint.isBlank() ? null
            : new ChatCompletionsProvider(endpoint, settings.getOrDefault(MODEL_SETTING, "default"));
    }

    /** The same endpoint with another model; a null model keeps this one. */
    public ChatCompletionsProvider withModel(String other) {
        return other == null || other.isBlank() ? this : new ChatCompletionsProvider(endpoint, other);
    }

    @Override
    public void complete(String system, String user, ActionListener<String> listener) {
        String content;
        try {
            List<Object> messages = new ArrayList<>();
            if (system != null) {
                messages.add(Map.of("role", "system", "content", system));
            }
            messages.add(Map.of("role", "user", "content", user));
            Map<String, Object> reply = JsonHttp.post(endpoint + "/v1/chat/completions",
                JsonHttp.json(Map.of("model", model, "messages", messages)));
            Map<?, ?> choice = (Map<?, ?>) ((List<?>) reply.get("choices")).get(0);
            content = (String) ((Map<?, ?>) choice.get("message")).get("content");
        } catch (Exception e) {
            listener.onFailure(e);
            return;
        }
        listener.onResponse(content);
    }

    @Override
    public String modelId() {
        return model;
    }
}
