/*
 * Names an index to read learning documents from: explicit ids or a query, which field holds each
 * part of a document, and a size. The stream constructor and writeTo form a pair that reads and
 * writes the components in one fixed order, so both must change together. describe() builds an
 * ordered summary map for display.
 */
package io.pelralix.memory.learn;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An index to read documents from, and the fields that hold each part of a document. */
public record IndexSource(
    String index,
    List<String> ids,          // documents by id
    String query,
    String textField,          // one whole field as the document
    String titleField,
    String fromField,
    String dateField,
    String mimeField,          // the type of base64 content beside it
    String factsField,         // facts already extracted
    String observationsField,  // observations already extracted
    int size) implements Writeable {

    /**
     * A null ids list becomes empty, and the list is copied so later changes to the caller's list
     * do not reach the record.
     */
    public IndexSource { ids = ids == null ? List.of() : List.copyOf(ids); }

    /**
     * Reads in exactly the order writeTo writes. The index and ids are always present, the nine
     * strings may each be absent, and size is a variable-length int.
     */
    public IndexSource(StreamInput in) throws IOException {
        this(in.readString(), in.readStringList(), in.readOptionalString(),
             in.readOptionalString(), in.readOptionalString(), in.readOptionalString(),
             in.readOptionalString(), in.readOptionalString(), in.readOptionalString(),
             in.readOptionalString(), in.readVInt());
    }

    @Override public void writeTo(StreamOutput out) throws IOException {
        out.writeString(index);
        out.writeStringCollection(ids);
        out.writeOptionalString(query);
        out.writeOptionalString(textField);
        out.writeOptionalString(titleField);
        out.writeOptionalString(fromField);
        out.writeOptionalString(dateField);
        out.writeOptionalString(mimeField);
        out.writeOptionalString(factsField);
        out.writeOptionalString(observationsField);
        out.writeVInt(size);
    }

    /**
     * Gives the number of ids rather than the ids themselves. Null fields are left out, while
     * index and size always appear, in a fixed key order.
     */
    public Map<String, Object> describe() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("index", index);
        if (!ids.isEmpty()) m.put("ids", ids.size());
        if (query != null) m.put("query", query);
        put(m, "text_field", textField);
        put(m, "title_field", titleField);
        put(m, "from_field", fromField);
        put(m, "date_field", dateField);
        put(m, "mime_field", mimeField);
        put(m, "facts_field", factsField);
        put(m, "observations_field", observationsField);
        m.put("size", size);
        return m;
    }

    /**
     * Skips absent fields so the summary lists only fields that were set.
     */
    private static void put(Map<String, Object> m, String k, String v) {
        if (v != null) m.put(k, v);
    }
}
