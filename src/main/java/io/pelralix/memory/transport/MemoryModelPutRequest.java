/*
 * Carries the name of the model to set, and validate rejects a missing or blank name before the
 * request is handled.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;

import java.io.IOException;

public class MemoryModelPutRequest extends ActionRequest {
    private final String model;

    public MemoryModelPutRequest(String model) {
        this.model = model;
    }

    public MemoryModelPutRequest(StreamInput in) throws IOException {
        super(in);
        // Uses the required string form, paired with writeString in writeTo.
        this.model = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(model);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        // Null, empty and whitespace-only names all fail; e.g. " " gives the error "model is
        // required".
        if (model == null || model.isBlank()) {
            e = ValidateActions.addValidationError("model is required", e);
        }
        return e;
    }

    public String model() { return model; }
}
