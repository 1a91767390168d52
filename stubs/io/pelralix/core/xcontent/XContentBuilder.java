/* Stand-in for the host node's API (not the real host): writes JSON through jackson-core. */
package io.pelralix.core.xcontent;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringWriter;
import java.time.Instant;
import java.util.Map;

public class XContentBuilder implements Closeable {

    private static final JsonFactory FACTORY = new JsonFactory();

    private final StringWriter out = new StringWriter();
    private final JsonGenerator json;

    public XContentBuilder() throws IOException {
        this.json = FACTORY.createGenerator(out);
    }

    public XContentBuilder startObject() throws IOException {
        json.writeStartObject();
        return this;
    }

    public XContentBuilder startObject(String name) throws IOException {
        return field(name).startObject();
    }

    public XContentBuilder endObject() throws IOException {
        json.writeEndObject();
        return this;
    }

    public XContentBuilder startArray() throws IOException {
        json.writeStartArray();
        return this;
    }

    public XContentBuilder startArray(String name) throws IOException {
        return field(name).startArray();
    }

    public XContentBuilder endArray() throws IOException {
        json.writeEndArray();
        return this;
    }

    public XContentBuilder field(String name) throws IOException {
        json.writeFieldName(name);
        return this;
    }

    public XContentBuilder field(String name, Object value) throws IOException {
        return field(name).value(value);
    }

    public XContentBuilder map(Map<?, ?> map) throws IOException {
        return value(map);
    }

    /** Writes a string, number, boolean, null, map, collection, array, instant or rendered value. */
    public XContentBuilder value(Object v) throws IOException {
        switch (v) {
            case null -> json.writeNull();
            case String s -> json.writeString(s);
            case Integer i -> json.writeNumber(i);
            case Long l -> json.writeNumber(l);
            case Float f -> json.writeNumber(f);
            case Double d -> json.writeNumber(d);
            case Number n -> json.writeNumber(n.toString());
            case Boolean b -> json.writeBoolean(b);
            case Map<?, ?> m -> {
                json.writeStartObject();
                for (Map.Entry<?, ?> e : m.entrySet()) field(String.valueOf(e.getKey()), e.getValue());
                json.writeEndObject();
            }
            case Iterable<?> it -> {
                json.writeStartArray();
                for (Object o : it) value(o);
                json.writeEndArray();
            }
            case float[] fs -> {
                json.writeStartArray();
                for (float f : fs) json.writeNumber(f);
                json.writeEndArray();
            }
            case Object[] os -> value(java.util.Arrays.asList(os));
            case ToXContentObject x -> x.toXContent(this, ToXContent.EMPTY_PARAMS);
            case ToXContent x -> {
                json.writeStartObject();
                x.toXContent(this, ToXContent.EMPTY_PARAMS);
                json.writeEndObject();
            }
            case Instant t -> json.writeString(t.toString());
            default -> json.writeString(v.toString());
        }
        return this;
    }

    @Override
    public void close() throws IOException {
        json.close();
    }

    /** The JSON written so far. */
    @Override
    public String toString() {
        try {
            json.flush();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out.toString();
    }
}
