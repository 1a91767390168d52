/* Stand-in for the host node's API (not the real host): a search as a JSON-DSL query map, from, size, sort. */
package io.pelralix.core.search.builder;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class SearchSourceBuilder implements Writeable {

    private Map<String, Object> query = Map.of("match_all", Map.of());
    private int from = 0;
    private int size = 10;
    /** Field to order ({@code asc} or {@code desc}), in priority order; empty sorts by score. */
    private final Map<String, String> sort = new LinkedHashMap<>();

    public SearchSourceBuilder() {
    }

    public SearchSourceBuilder(StreamInput in) throws IOException {
        this.query = in.readMap();
        this.from = in.readVInt();
        this.size = in.readVInt();
        this.sort.putAll(in.readMap(StreamInput::readString, StreamInput::readString));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeMap(query);
        out.writeVInt(from);
        out.writeVInt(size);
        out.writeMap(sort, StreamOutput::writeString, StreamOutput::writeString);
    }

    public SearchSourceBuilder query(Map<String, Object> query) {
        this.query = query;
        return this;
    }

    public Map<String, Object> query() {
        return query;
    }

    public SearchSourceBuilder from(int from) {
        this.from = from;
        return this;
    }

    public int from() {
        return from;
    }

    public SearchSourceBuilder size(int size) {
        this.size = size;
        return this;
    }

    public int size() {
        return size;
    }

    public SearchSourceBuilder sort(String field, String order) {
        sort.put(field, order);
        return this;
    }

    public Map<String, String> sort() {
        return sort;
    }
}
