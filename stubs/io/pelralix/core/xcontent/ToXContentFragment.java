/* Stand-in for the host node's API (not the real host): renders fields inside an open object. */
package io.pelralix.core.xcontent;

public interface ToXContentFragment extends ToXContent {
}
