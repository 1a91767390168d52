/* Stand-in for the host node's API (not the real host): the caller's verified identity. */
package io.pelralix.core.security.auth;

import java.util.regex.Pattern;

public record VerifiedOrg(String org, String user) {

    public static final Pattern ORG_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_-]{0,63}");
}
