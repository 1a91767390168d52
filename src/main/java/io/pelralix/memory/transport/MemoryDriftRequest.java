/*
 * Carries a drift-check request over the transport layer: a memory scope, an optional goal, a list
 * of constraints and an optional response text. The main constructor replaces a null scope with a
 * MemoryScope built from five nulls and a null constraints list with an empty one, so writeTo and
 * validate need no null checks. The stream constructor reads the fields in exactly the order
 * writeTo writes them.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;
import java.util.List;

public class MemoryDriftRequest extends ActionRequest {
    private final MemoryScope scope;
    private final String goal;
    private final List<String> constraints;
    private final String response;

    public MemoryDriftRequest(MemoryScope scope, String goal, List<String> constraints, String response) {
        // A null scope becomes an all-null MemoryScope, so scope.writeTo in writeTo always has an
        // object to call.
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
        this.goal = goal;
        this.constraints = constraints == null ? List.of() : constraints;
        this.response = response;
    }

    public MemoryDriftRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = new MemoryScope(in);
        this.goal = in.readOptionalString();
        // Must stay in the same position as writeStringCollection in writeTo; reordering any read
        // or write here or there breaks decoding.
        this.constraints = in.readStringList();
        this.response = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        out.writeOptionalString(goal);
        out.writeStringCollection(constraints);
        out.writeOptionalString(response);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        boolean hasGoal = goal != null && !goal.isBlank();
        boolean hasResponse = response != null && !response.isBlank();
        // Blank strings count as absent. For example, goal "  " with a null response and no
        // constraints fails, while a single constraint with no goal or response passes.
        if (!hasGoal && !hasResponse && constraints.isEmpty()) {
            e = ValidateActions.addValidationError(
                "at least one of goal, constraints, or response is required", e);
        }
        return e;
    }

    public MemoryScope scope() { return scope; }
    public String goal() { return goal; }
    public List<String> constraints() { return constraints; }
    public String response() { return response; }
}
