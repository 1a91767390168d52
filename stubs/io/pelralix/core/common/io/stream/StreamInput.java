/* Stand-in for the host node's API (not the real host): reads what StreamOutput wrote. */
package io.pelralix.core.common.io.stream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StreamInput {

    private final DataInputStream data;

    public StreamInput(byte[] bytes) {
        this.data = new DataInputStream(new ByteArrayInputStream(bytes));
    }

    public byte readByte() throws IOException {
        return data.readByte();
    }

    public boolean readBoolean() throws IOException {
        return data.readBoolean();
    }

    public int readInt() throws IOException {
        return data.readInt();
    }

    public long readLong() throws IOException {
        return data.readLong();
    }

    public float readFloat() throws IOException {
        return data.readFloat();
    }

    public double readDouble() throws IOException {
        return data.readDouble();
    }

    public int readVInt() throws IOException {
        return (int) readVLong();
    }

    public long readVLong() throws IOException {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = data.readByte();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    public String readString() throws IOException {
        byte[] b = new byte[readVInt()];
        data.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public String readOptionalString() throws IOException {
        return readBoolean() ? readString() : null;
    }

    public Integer readOptionalInt() throws IOException {
        return readBoolean() ? readInt() : null;
    }

    public Double readOptionalDouble() throws IOException {
        return readBoolean() ? readDouble() : null;
    }

    public <T> T readOptionalWriteable(Writeable.Reader<T> reader) throws IOException {
        return readBoolean() ? reader.read(this) : null;
    }

    public <E extends Enum<E>> E readEnum(Class<E> type) throws IOException {
        return type.getEnumConstants()[readVInt()];
    }

    public List<String> readStringList() throws IOException {
        return readList(StreamInput::readString);
    }

    public <T> List<T> readList(Writeable.Reader<T> reader) throws IOException {
        int n = readVInt();
        List<T> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(reader.read(this));
        return list;
    }

    public <K, V> Map<K, V> readMap(Writeable.Reader<K> keys, Writeable.Reader<V> values) throws IOException {
        int n = readVInt();
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) map.put(keys.read(this), values.read(this));
        return map;
    }

    /** Reads what {@link StreamOutput#writeMap(Map)} wrote. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> readMap() throws IOException {
        return (Map<String, Object>) readGenericValue();
    }

    public Object readGenericValue() throws IOException {
        byte type = readByte();
        return switch (type) {
            case 0 -> null;
            case 1 -> readString();
            case 2 -> readInt();
            case 3 -> readLong();
            case 4 -> readFloat();
            case 5 -> readDouble();
            case 6 -> readBoolean();
            case 7 -> readList(StreamInput::readGenericValue);
            case 8 -> readMap(StreamInput::readString, StreamInput::readGenericValue);
            default -> throw new IOException("unknown value type " + type);
        };
    }
}
