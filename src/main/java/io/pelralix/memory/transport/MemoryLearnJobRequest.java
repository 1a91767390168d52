/*
 * Names one learn job by scope and job id. A null scope becomes an empty one, so writeTo never
 * meets null. validate() uses MemoryLearnRequest.JOB_ID, so any id the learn request accepts is
 * accepted here too.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;

/** Addresses an existing learn job by scope and job id. */
public class MemoryLearnJobRequest extends ActionRequest {

    private final MemoryScope scope;
    private final String jobId;

    public MemoryLearnJobRequest(MemoryScope scope, String jobId) {
        this.scope = scope == null ? MemoryScope.builder().build() : scope;
        this.jobId = jobId;
    }

    public MemoryLearnJobRequest(StreamInput in) throws IOException {
        super(in);
        scope = new MemoryScope(in);
        jobId = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        out.writeOptionalString(jobId);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Unlike MemoryLearnRequest, where job_id may be absent, a null id fails here. For
        // example, "import-1" passes and "Import" fails on the capital letter.
        if (jobId == null || !MemoryLearnRequest.JOB_ID.matcher(jobId).matches()) {
            return ValidateActions.addValidationError("[job_id] must match " + MemoryLearnRequest.JOB_ID.pattern(), null);
        }
        return null;
    }

    public MemoryScope scope() {
        return scope;
    }

    public String jobId() {
        return jobId;
    }
}
