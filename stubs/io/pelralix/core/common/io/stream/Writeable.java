/* Stand-in for the host node's API (not the real host): a value that writes itself to a stream. */
package io.pelralix.core.common.io.stream;

import java.io.IOException;

public interface Writeable {

    void writeTo(StreamOutput out) throws IOException;

    /** Reads a value from a stream, usually a stream constructor. */
    @FunctionalInterface
    interface Reader<V> {
        V read(StreamInput in) throws IOException;
    }

    /** Writes one value to a stream. */
    @FunctionalInterface
    interface Writer<V> {
        void write(StreamOutput out, V value) throws IOException;
    }
}
