/* Stand-in for the host node's API (not the real host): the errors a request's validate found. */
package io.pelralix.common.action;

import java.util.ArrayList;
import java.util.List;

public class ActionRequestValidationException extends IllegalArgumentException {

    private final List<String> errors = new ArrayList<>();

    public void addValidationError(String error) {
        errors.add(error);
    }

    public List<String> validationErrors() {
        return errors;
    }

    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder("Validation Failed: ");
        for (int i = 0; i < errors.size(); i++) sb.append(i + 1).append(": ").append(errors.get(i)).append(';');
        return sb.toString();
    }
}
