/*
 * Wraps one RecallResult as a transport reply. Reading, writing and JSON rendering each delegate
 * to that result, so the reply's wire and JSON shapes are whatever RecallResult defines.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionResponse;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.memory.model.RecallResult;

import java.io.IOException;

public class MemoryRecallResponse extends ActionResponse implements ToXContentObject {

    private final RecallResult result;

    public MemoryRecallResponse(RecallResult result) {
        this.result = result;
    }

    public MemoryRecallResponse(StreamInput in) throws IOException {
        super(in);
        // Decoded after the base response fields. RecallResult's stream constructor must read back
        // exactly what its writeTo wrote.
        this.result = new RecallResult(in);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        result.writeTo(out);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // No wrapper object is added; the JSON is exactly the result's own output.
        return result.toXContent(builder, params);
    }

    public RecallResult result() {
        return result;
    }
}
