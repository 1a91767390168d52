/*
 * One subject-predicate-object statement attached to a memory. writeTo and the stream constructor
 * keep the same field order; toXContent writes one object that fromMap reads back.
 */
package io.pelralix.memory.model;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;

public record MemoryTriple(String subject, String predicate, String object)
        implements Writeable, ToXContentObject {

    public static final String SUBJECT = "subject";
    public static final String PREDICATE = "predicate";
    public static final String OBJECT = "object";

    public MemoryTriple(StreamInput in) throws IOException {
        this(in.readOptionalString(), in.readOptionalString(), in.readOptionalString());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(subject);
        out.writeOptionalString(predicate);
        out.writeOptionalString(object);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        return builder.startObject()
            .field(SUBJECT, subject)
            .field(PREDICATE, predicate)
            .field(OBJECT, object)
            .endObject();
    }

    /** Reads the object toXContent writes; a missing or non-string field reads as null. */
    public static MemoryTriple fromMap(Map<String, Object> m) {
        return new MemoryTriple(text(m.get(SUBJECT)), text(m.get(PREDICATE)), text(m.get(OBJECT)));
    }

    private static String text(Object o) {
        return o instanceof String s ? s : null;
    }
}
