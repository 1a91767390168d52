/* Stand-in for the host node's API (not the real host): the parser's deprecation handler. */
package io.pelralix.core.xcontent;

public final class DeprecationHandler {

    public static final DeprecationHandler IGNORE_DEPRECATIONS = new DeprecationHandler();

    private DeprecationHandler() {
    }
}
