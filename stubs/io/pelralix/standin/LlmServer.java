/*
 * Stand-in for an LLM service (not a model): POST /v1/chat/completions with {model, messages}
 * answers {choices:[{message:{content}}]}. The content takes the shape the system prompt asks for,
 * built from the user message alone: for a JSON array of strings, the message's sentences; for
 * the curator's array of operations, one add per statement of the user's line under "Latest
 * exchange:"; for the consolidator's operations with "from", one add per "#n (kind) text"
 * candidate; for learn's JSON object with facts, one fact per sentence of each "#n date" document.
 * Adds and facts take the first kind under the prompt's "kinds:" line. Any other prompt gets [].
 */
package io.pelralix.standin;

import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.memory.learn.LearnPrompts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LlmServer extends JsonServer {

    /** "a JSON array of strings", "a JSON array with a single summary string". */
    private static final Pattern ASKS_FOR_STRINGS = Pattern.compile("json array[^.:]*string");
    private static final Pattern CANDIDATE = Pattern.compile("#(\\d+) \\(([^)]*)\\) (.*)");
    private static final Pattern DOCUMENT = Pattern.compile("#(\\d+) \\S+");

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
        String asks = system.toLowerCase(Locale.ROOT);
        Object reply;
        if (asks.contains("json object") && asks.contains("\"facts\"")) {
            reply = learn(firstKind(system), user);
        } else if (asks.contains("\"from\":[")) {
            reply = consolidate(user);
        } else if (asks.contains("json array of operations")) {
            reply = curate(firstKind(system), user);
        } else if (ASKS_FOR_STRINGS.matcher(asks).find()) {
            reply = sentences(user);
        } else {
            reply = List.of();
        }
        String content;
        try (XContentBuilder b = new XContentBuilder()) {
            content = b.value(reply).toString();
        }
        return Map.of("choices", List.of(Map.of("message", Map.of("role", "assistant", "content", content))));
    }

    private static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        for (String s : text.split("(?<=[.!?])\\s+|\\n+")) {
            if (!s.isBlank()) out.add(s.trim());
        }
        return out;
    }

    /** The first kind listed on the line after the one ending in "kinds:". */
    private static String firstKind(String system) {
        String[] lines = system.split("\n");
        for (int i = 0; i + 1 < lines.length; i++) {
            if (lines[i].endsWith("kinds:")) return lines[i + 1].trim().split(" = ", 2)[0];
        }
        return null;
    }

    private static Map<String, Object> op(String text, String kind) {
        Map<String, Object> op = new LinkedHashMap<>();
        op.put("op", "add");
        op.put("text", text);
        op.put("kind", kind);
        return op;
    }

    private static List<Object> curate(String kind, String user) {
        List<Object> ops = new ArrayList<>();
        String[] lines = user.split("\n");
        for (int i = 0; i + 1 < lines.length; i++) {
            if (!lines[i].equals("Latest exchange:")) continue;
            String said = lines[i + 1];
            for (String s : sentences(said.substring(said.indexOf(':') + 1))) {
                if (!s.endsWith("?")) ops.add(op(s, kind));
            }
        }
        return ops;
    }

    private static List<Object> consolidate(String user) {
        List<Object> ops = new ArrayList<>();
        boolean candidates = false;
        for (String line : user.split("\n")) {
            Matcher m = CANDIDATE.matcher(line);
            if (line.equals("CANDIDATES:")) {
                candidates = true;
            } else if (candidates && m.matches()) {
                Map<String, Object> op = op(m.group(3), m.group(2));
                op.put("from", List.of(Integer.parseInt(m.group(1))));
                ops.add(op);
            }
        }
        return ops;
    }

    private static Map<String, Object> learn(String kind, String user) {
        List<Object> facts = new ArrayList<>();
        for (String doc : user.split(Pattern.quote(LearnPrompts.SEPARATOR))) {
            Integer n = null;
            StringBuilder text = new StringBuilder();
            for (String line : doc.split("\n")) {
                if (n == null) {
                    Matcher m = DOCUMENT.matcher(line);
                    if (m.matches()) n = Integer.parseInt(m.group(1));
                } else if (!line.startsWith("From: ") && !line.startsWith("Title: ")) {
                    text.append(line).append('\n');
                }
            }
            for (String s : n == null ? List.<String>of() : sentences(text.toString())) {
                Map<String, Object> fact = new LinkedHashMap<>();
                fact.put("doc", n);
                fact.put("text", s);
                fact.put("kind", kind);
                facts.add(fact);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("facts", facts);
        out.put("observations", List.of());
        return out;
    }
}
