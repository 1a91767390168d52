/* Stand-in for the host node's API (not the real host): reads JSON through jackson-core. */
package io.pelralix.core.xcontent;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XContentParser implements Closeable {

    private static final JsonFactory FACTORY = new JsonFactory();

    private final JsonParser json;

    public XContentParser(String content) throws IOException {
        this.json = FACTORY.createParser(content);
    }

    /** The whole content as a map; it must be one JSON object. */
    public Map<String, Object> map() throws IOException {
        return new HashMap<>(mapOrdered());
    }

    /** The whole content as a map in the order of its keys; it must be one JSON object. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> mapOrdered() throws IOException {
        if (json.nextToken() != JsonToken.START_OBJECT) {
            throw new IOException("expected a JSON object");
        }
        Map<String, Object> m = (Map<String, Object>) read(JsonToken.START_OBJECT);
        if (json.nextToken() != null) {
            throw new IOException("unexpected content after the object");
        }
        return m;
    }

    private Object read(JsonToken t) throws IOException {
        switch (t) {
            case START_OBJECT -> {
                Map<String, Object> m = new LinkedHashMap<>();
                while (json.nextToken() == JsonToken.FIELD_NAME) {
                    String name = json.currentName();
                    m.put(name, read(json.nextToken()));
                }
                return m;
            }
            case START_ARRAY -> {
                List<Object> l = new ArrayList<>();
                for (JsonToken n = json.nextToken(); n != JsonToken.END_ARRAY; n = json.nextToken()) {
                    if (n == null) throw new IOException("unclosed array");
                    l.add(read(n));
                }
                return l;
            }
            case VALUE_STRING -> { return json.getText(); }
            case VALUE_NUMBER_INT -> { return json.getNumberValue(); }
            case VALUE_NUMBER_FLOAT -> { return json.getDoubleValue(); }
            case VALUE_TRUE -> { return Boolean.TRUE; }
            case VALUE_FALSE -> { return Boolean.FALSE; }
            case VALUE_NULL -> { return null; }
            default -> throw new IOException("unexpected JSON token " + t);
        }
    }

    @Override
    public void close() throws IOException {
        json.close();
    }
}
