package io.pelralix.memory.provider;

import io.pelralix.common.action.ActionListener;

/**
 * An LLM that produces text completions. Completions return a plain text/JSON string.
 */
public interface LlmProvider {

    /**
     * Runs one completion.
     *
     * @param system  optional system prompt (may be null)
     * @param user    user prompt
     * @param listener receives the model's raw string output
     */
    void complete(String system, String user, ActionListener<String> listener);

    /** @return an identifier of the model. */
    String modelId();
}
