/* Stand-in for the host node's API (not the real host): the parser's registry, always empty here. */
package io.pelralix.core.xcontent;

public final class NamedXContentRegistry {

    public static final NamedXContentRegistry EMPTY = new NamedXContentRegistry();

    private NamedXContentRegistry() {
    }
}
