/*
 * Stand-in for an LLM service (not a model): POST /v1/chat/completions with {model, messages}
 * answers {choices:[{message:{content}}]}. When the system prompt asks for a JSON array of strings
 * (or a single string) the content is the user message's sentences as such an array; otherwise it is [].
 */
package io.pelralix.standin;

import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class LlmServer extends JsonServer {

    /** "a JSON array of strings", "a JSON array with a single summary string". */
    private static final Pattern ASKS_FOR_STRINGS = Pattern.compile("json array[^.:]*string");

    public LlmServer() throws IOException {
        super("/v1/chat/completions");
    }

    @Override
    protected Map<String, Object> answer(Map<String, Object> request) throws IOException {
        String system = "";
        String user = "";
        for (Object o : (List<?>) request.get("messages")) {
            Map<?, ?> m = (Map<?, ?>) o;
            if ("system".equals(m.get("role"))) system = String.valueOf(m.get("content"));
            if ("user".equals(m.get("role"))) user = String.valueOf(m.get("content"));
        }
        List<String> sentences = new ArrayList<>();
        if (ASKS_FOR_STRINGS.matcher(system.toLowerCase(Locale.ROOT)).find()) {
            for (String s : user.split("(?<=[.!?])\\s+|\\n+")) {
                if (!s.isBlank()) sentences.add(s.trim());
            }
        }
        String content;
        try (XContentBuilder b = new XContentBuilder()) {
            content = b.value(sentences).toString();
        }
        return Map.of("choices", List.of(Map.of("message", Map.of("role", "assistant", "content", content))));
    }
}
