/* Stand-in for the host node's API (not the real host): a binary encoding into a byte array. */
package io.pelralix.core.common.io.stream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class StreamOutput {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream data = new DataOutputStream(bytes);

    public byte[] bytes() {
        return bytes.toByteArray();
    }

    public void writeByte(byte b) throws IOException {
        data.writeByte(b);
    }

    public void writeBoolean(boolean b) throws IOException {
        data.writeBoolean(b);
    }

    public void writeInt(int i) throws IOException {
        data.writeInt(i);
    }

    public void writeLong(long l) throws IOException {
        data.writeLong(l);
    }

    public void writeFloat(float f) throws IOException {
        data.writeFloat(f);
    }

    public void writeDouble(double d) throws IOException {
        data.writeDouble(d);
    }

    /** Seven bits a byte, high bit set while more follow; negative values take five bytes. */
    public void writeVInt(int i) throws IOException {
        writeVLong(i & 0xFFFFFFFFL);
    }

    public void writeVLong(long l) throws IOException {
        while ((l & ~0x7FL) != 0) {
            data.writeByte((int) ((l & 0x7F) | 0x80));
            l >>>= 7;
        }
        data.writeByte((int) l);
    }

    public void writeString(String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVInt(b.length);
        data.write(b);
    }

    public void writeOptionalString(String s) throws IOException {
        writeBoolean(s != null);
        if (s != null) writeString(s);
    }

    public void writeOptionalInt(Integer i) throws IOException {
        writeBoolean(i != null);
        if (i != null) writeInt(i);
    }

    public void writeOptionalDouble(Double d) throws IOException {
        writeBoolean(d != null);
        if (d != null) writeDouble(d);
    }

    public void writeOptionalWriteable(Writeable w) throws IOException {
        writeBoolean(w != null);
        if (w != null) w.writeTo(this);
    }

    public void writeEnum(Enum<?> e) throws IOException {
        writeVInt(e.ordinal());
    }

    public void writeStringCollection(Collection<String> c) throws IOException {
        writeCollection(c, StreamOutput::writeString);
    }

    public void writeList(List<? extends Writeable> list) throws IOException {
        writeCollection(list, (o, w) -> w.writeTo(o));
    }

    public <T> void writeCollection(Collection<T> c, Writeable.Writer<T> writer) throws IOException {
        writeVInt(c.size());
        for (T t : c) writer.write(this, t);
    }

    public <K, V> void writeMap(Map<K, V> map, Writeable.Writer<K> keys, Writeable.Writer<V> values)
            throws IOException {
        writeVInt(map.size());
        for (Map.Entry<K, V> e : map.entrySet()) {
            keys.write(this, e.getKey());
            values.write(this, e.getValue());
        }
    }

    /** A map of plain JSON-like values: null, string, number, boolean, list, map. */
    public void writeMap(Map<String, Object> map) throws IOException {
        writeGenericValue(map);
    }

    @SuppressWarnings("unchecked")
    public void writeGenericValue(Object v) throws IOException {
        switch (v) {
            case null -> writeByte((byte) 0);
            case String s -> { writeByte((byte) 1); writeString(s); }
            case Integer i -> { writeByte((byte) 2); writeInt(i); }
            case Long l -> { writeByte((byte) 3); writeLong(l); }
            case Float f -> { writeByte((byte) 4); writeFloat(f); }
            case Double d -> { writeByte((byte) 5); writeDouble(d); }
            case Boolean b -> { writeByte((byte) 6); writeBoolean(b); }
            case Collection<?> c -> {
                writeByte((byte) 7);
                writeCollection((Collection<Object>) c, StreamOutput::writeGenericValue);
            }
            case Map<?, ?> m -> {
                writeByte((byte) 8);
                writeMap((Map<Object, Object>) m, (o, k) -> o.writeString(String.valueOf(k)),
                    StreamOutput::writeGenericValue);
            }
            case Number n -> { writeByte((byte) 5); writeDouble(n.doubleValue()); }
            default -> { writeByte((byte) 1); writeString(v.toString()); }
        }
    }
}
