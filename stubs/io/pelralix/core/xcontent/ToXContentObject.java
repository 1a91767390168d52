/* Stand-in for the host node's API (not the real host): renders one whole JSON object. */
package io.pelralix.core.xcontent;

public interface ToXContentObject extends ToXContent {
}
