/* Stand-in for the host node's API (not the real host): a value that renders itself as JSON. */
package io.pelralix.core.xcontent;

import java.io.IOException;

public interface ToXContent {

    /** Rendering options; the stand-in has none. */
    interface Params {
    }

    Params EMPTY_PARAMS = new Params() {
    };

    XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException;
}
