/* Stand-in for the host node's API (not the real host): the JSON content type. */
package io.pelralix.core.xcontent;

import java.io.IOException;

public final class MediaTypeRegistry {

    public static final MediaTypeRegistry JSON = new MediaTypeRegistry();

    private final XContent xContent = new XContent();

    private MediaTypeRegistry() {
    }

    public XContent xContent() {
        return xContent;
    }

    public XContentBuilder contentBuilder() throws IOException {
        return new XContentBuilder();
    }

    /** Makes parsers of JSON text. */
    public static final class XContent {

        public XContentParser createParser(NamedXContentRegistry registry, DeprecationHandler handler,
                                           String content) throws IOException {
            return new XContentParser(content);
        }
    }
}
