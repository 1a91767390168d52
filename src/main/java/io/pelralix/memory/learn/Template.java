/*
 * Checks and renders the profile's output templates. validate rejects a bad template before use
 * and returns a good one unchanged. render walks the template recursively, substituting {field}
 * values and keeping a [segment] only when every field placed directly in it has a value. render
 * relies on a validated template, since it assumes every { has a closing } and every [ a closing
 * ].
 */
package io.pelralix.memory.learn;

import java.util.Map;

/** The small template language that renders observations. It is the whole
 *  output vocabulary a profile has — no conditionals, loops, or expressions.
 *
 *  - {field}      — substitution; unknown or empty fields render nothing
 *  - [segment]    — optional segment; dropped when any field in it renders empty
 *
 *  The rendered text has its whitespace collapsed, so optional segments leave
 *  no double spaces behind. */
public final class Template {

    public static final int MAX_LENGTH = 400;

    private Template() {}

    /** Validates length, bracket balance and the syntax of variable names. */
    public static String validate(String field, String template) {
        if (template == null || template.isEmpty()) {
            throw new IllegalArgumentException("learn profile [" + field + "] needs a template");
        }
        if (template.length() > MAX_LENGTH) {
            throw new IllegalArgumentException("learn profile [" + field + "] template is longer than " + MAX_LENGTH);
        }
        // depth counts open [ minus closed ]; dropping below zero at any point, or ending above
        // zero, is an error, so "][" fails even though the counts match.
        int depth = 0;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                if (--depth < 0) {
                    throw new IllegalArgumentException("learn profile [" + field + "] template has an unbalanced ]");
                }
            } else if (c == '{') {
                // A variable is skipped in one jump to its closing brace, so a missing } or a
                // stray character in the name fails the pattern; for example {user_id} passes
                // while {Name} and {} fail.
                int end = template.indexOf('}', i);
                if (end < 0 || !template.substring(i + 1, end).matches("[a-z_][a-z0-9_]*")) {
                    throw new IllegalArgumentException("learn profile [" + field + "] template has a malformed {variable}");
                }
                i = end;
            } else if (c == '}') {
                throw new IllegalArgumentException("learn profile [" + field + "] template has an unbalanced }");
            }
        }
        if (depth != 0) {
            throw new IllegalArgumentException("learn profile [" + field + "] template has an unbalanced [");
        }
        return template;
    }

    /** Renders with the given values; a {name} with no entry is a missing field, and a segment
     *  with a missing field is dropped whole. */
    public static String render(String template, Map<String, String> vars) {
        StringBuilder out = new StringBuilder();
        render(template, 0, template.length(), vars, out);
        // Whitespace is collapsed and trimmed once, over the whole output. The top-level result
        // flag is ignored, so a missing field outside any segment just renders nothing.
        return out.toString().replaceAll("\\s+", " ").trim();
    }

    /** Returns false when a field in this region was missing, so the caller can drop the segment. */
    private static boolean render(String t, int from, int to, Map<String, String> vars, StringBuilder out) {
        // ok tracks only fields placed directly in this region; a nested segment that is dropped
        // does not fail its enclosing one. For [Born {year}] with no year, the inner call returns
        // false and nothing is appended.
        boolean ok = true;
        int i = from;
        while (i < to) {
            char c = t.charAt(i);
            if (c == '{') {
                int end = t.indexOf('}', i);
                String v = vars.get(t.substring(i + 1, end));
                if (v == null || v.isEmpty()) {
                    ok = false;
                } else {
                    out.append(v);
                }
                i = end + 1;
            } else if (c == '[') {
                int close = matching(t, i);
                StringBuilder inner = new StringBuilder();
                if (render(t, i + 1, close, vars, inner)) {
                    out.append(inner);
                }
                i = close + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return ok;
    }

    /**
     * Returns the index of the ] that closes the [ at open, counting nesting; the fallback of the
     * last index is reached only for unbalanced input, which validate rejects.
     */
    private static int matching(String t, int open) {
        int depth = 0;
        for (int i = open; i < t.length(); i++) {
            if (t.charAt(i) == '[') {
                depth++;
            } else if (t.charAt(i) == ']' && --depth == 0) {
                return i;
            }
        }
        return t.length() - 1;
    }
}
