/* Stand-in for the host node's API (not the real host): names an action and reads its response. */
package io.pelralix.core.action;

import io.pelralix.core.common.io.stream.Writeable;

public class ActionType<R extends ActionResponse> {

    private final String name;
    private final Writeable.Reader<R> responseReader;

    public ActionType(String name, Writeable.Reader<R> responseReader) {
        this.name = name;
        this.responseReader = responseReader;
    }

    public String name() {
        return name;
    }

    public Writeable.Reader<R> getResponseReader() {
        return responseReader;
    }
}
