/* Stand-in for the host node's API (not the real host): collects validation errors. */
package io.pelralix.common.action;

public final class ValidateActions {

    private ValidateActions() {
    }

    public static ActionRequestValidationException addValidationError(String error,
                                                                      ActionRequestValidationException e) {
        if (e == null) e = new ActionRequestValidationException();
        e.addValidationError(error);
        return e;
    }
}
