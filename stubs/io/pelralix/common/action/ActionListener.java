/* Stand-in for the host node's API (not the real host): receives a result or a failure. */
package io.pelralix.common.action;

import java.util.function.Consumer;

public interface ActionListener<T> {

    void onResponse(T response);

    void onFailure(Exception e);

    static <T> ActionListener<T> wrap(Consumer<T> onResponse, Consumer<Exception> onFailure) {
        return new ActionListener<>() {
            @Override
            public void onResponse(T response) {
                onResponse.accept(response);
            }

            @Override
            public void onFailure(Exception e) {
                onFailure.accept(e);
            }
        };
    }
}
