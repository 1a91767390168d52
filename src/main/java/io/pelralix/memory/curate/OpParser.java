/*
 * Turns a model reply into a bounded list of CurateOp values. parseReply cuts out the span from
 * the first '[' to the last ']', wraps it as the value of a one-key JSON object so the object
 * parser can read it, then fromList keeps entries whose op names a known type. A missing or
 * unparsable array sets malformed; a single unusable entry only raises the ignored count.
 */
package io.pelralix.memory.curate;

import io.pelralix.core.xcontent.DeprecationHandler;
import io.pelralix.core.xcontent.MediaTypeRegistry;
import io.pelralix.core.xcontent.NamedXContentRegistry;
import io.pelralix.core.xcontent.XContentParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsing the model's answer into operations: the reply must contain a JSON
 * array of objects, whatever prose surrounds it; bounded to 100 items;
 * malformed replies are reported as such.
 */
public final class OpParser {

    /** The most operations read from one reply. */
    public static final int MAX_OPS = 100;

    private OpParser() {}

    /** Parsed operations plus bookkeeping the pass reports. */
    public record Parsed(List<CurateOp> ops, boolean malformed, int ignored) {}

    /** Extract and parse the first JSON array in the reply. */
    public static Parsed parseReply(String reply) {
        List<Object> array = firstArray(reply);
        if (array == null) {
            // No readable array: no ops, malformed set, nothing counted as ignored.
            return new Parsed(List.of(), true, 0);
        }
        return fromList(array);
    }

    /** Parse operations out of an already-decoded JSON array. */
    public static Parsed fromList(List<?> array) {
        List<CurateOp> ops = new ArrayList<>();
        int ignored = 0;
        for (Object o : array) {
            // Entries past MAX_OPS are counted, not silently lost; a reply of 150 valid ops gives
            // 100 ops and 50 ignored.
            if (ops.size() >= MAX_OPS) {
                ignored++;
                continue;
            }
            // Entries that are not objects, such as strings or numbers, are ignored just like
            // objects with an unknown op.
            CurateOp op = o instanceof Map<?, ?> m ? fromMap(m) : null;
            if (op == null) {
                ignored++;
                continue;
            }
            ops.add(op);
        }
        // The returned list is an unmodifiable copy.
        return new Parsed(List.copyOf(ops), false, ignored);
    }

    /** One JSON object as an operation (null when its "op" is unknown). */
    public static CurateOp fromMap(Map<?, ?> m) {
        CurateOp.Type type = CurateOp.Type.parse(stringOrNull(m.get("op")));
        if (type == null) {
            return null;
        }
        // Non-string values for id, text, kind or why read as null rather than being converted, so
        // a numeric id becomes null.
        return new CurateOp(type,
                stringOrNull(m.get("id")),
                stringOrNull(m.get("text")),
                stringOrNull(m.get("kind")),
                stringOrNull(m.get("why")));
    }

    /** The span from the first '[' to the last ']' parsed as a JSON array; null when it is none. */
    public static List<Object> firstArray(String reply) {
        if (reply == null) {
            return null;
        }
        int start = reply.indexOf('[');
        // The span runs to the last ']' in the whole reply, so nested arrays stay inside it; a
        // bracket in trailing prose is included as well, and the parse then fails to null.
        int end = reply.lastIndexOf(']');
        if (start < 0 || end <= start) {
            return null;
        }
        // Wrapped as the value of key a because mapOrdered reads objects, not bare arrays.
        String json = "{\"a\":" + reply.substring(start, end + 1) + "}";
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent().createParser(
                NamedXContentRegistry.EMPTY, DeprecationHandler.IGNORE_DEPRECATIONS, json)) {
            Map<String, Object> wrapped = parser.mapOrdered();
            Object a = wrapped.get("a");
            // A value that is not a list yields null; a list is copied into a mutable ArrayList.
            return a instanceof List<?> list ? new ArrayList<>(list) : null;
        } catch (Exception e) {
            // Any parse error becomes null, which parseReply reports as malformed.
            return null;
        }
    }

    /** Parse a JSON object into an ordered map (rejects non-object JSON). */
    public static Map<String, Object> parseObject(String json) {
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent().createParser(
                NamedXContentRegistry.EMPTY, DeprecationHandler.IGNORE_DEPRECATIONS, json)) {
            // The ordered map keeps the key order of the source JSON, and the result is a mutable
            // copy.
            return new LinkedHashMap<>(parser.mapOrdered());
        } catch (Exception e) {
            // Every parser failure is rethrown as IllegalArgumentException with the cause
            // attached.
            throw new IllegalArgumentException("not a JSON object: " + e.getMessage(), e);
        }
    }

    private static String stringOrNull(Object o) {
        return o instanceof String s ? s : null;
    }
}
