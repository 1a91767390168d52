/*
 * Bundles a scope, either a conversation exchange or a list of facts, optional proposed ops, a
 * model name, two flags and a source label for the curate action. The constructor turns a null
 * scope into an empty one and copies the lists, keeping null to mean absent. writeTo puts a
 * presence boolean before each list so absent and empty stay distinct on the wire, and the stream
 * constructor must read in the same order. validate() collects every problem instead of stopping
 * at the first.
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.curate.CurateOp;
import io.pelralix.memory.curate.Exchange;
import io.pelralix.memory.curate.OpParser;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;
import java.util.List;

/**
 * {@code cluster:admin/lucenia/memory/curate} — hand the pipeline one turn (or a batch of facts)
 * and let the scope's operating profile judge it. {@code dry_run: true} asks for the decisions only.
 *
 * <p>Exactly one of {@code exchange} (a conversation turn) or {@code facts} must be present;
 * {@code ops} and {@code facts} are mutually exclusive.
 */
public class MemoryCurateRequest extends ActionRequest {

    /** Upper bound on each side of an exchange, in characters. */
    public static final int MAX_TURN_CHARS = 20000;
    /**
     * Caps the facts list; validate also rejects an empty list, so 1 to 200 facts are accepted.
     */
    public static final int MAX_FACTS = 200;

    private final MemoryScope scope;
    private final Exchange exchange;
    private final List<CurateOp> ops;
    private final List<CurateOp> facts;
    private final String model;
    private final boolean dryRun;
    private final boolean older;
    private final String source;

    public MemoryCurateRequest(
            MemoryScope scope,
            Exchange exchange,
            List<CurateOp> ops,
            List<CurateOp> facts,
            String model,
            boolean dryRun,
            boolean older,
            String source
    ) {
        // With an empty scope in place of null, scope() never returns null and writeTo can call
        // scope.writeTo without a guard.
        this.scope = scope == null ? MemoryScope.builder().build() : scope;
        this.exchange = exchange;
        // List.copyOf gives an unmodifiable list, so later changes to the caller's list don't
        // reach the request, and it throws on null elements.
        this.ops = ops == null ? null : List.copyOf(ops);
        this.facts = facts == null ? null : List.copyOf(facts);
        this.model = model;
        this.dryRun = dryRun;
        this.older = older;
        this.source = source;
    }

    public MemoryCurateRequest(StreamInput in) throws IOException {
        super(in);
        scope = new MemoryScope(in);
        exchange = in.readOptionalWriteable(Exchange::new);
        // Reads the presence flag that writeTo writes before each list; a false flag leaves the
        // field null.
        ops = in.readBoolean() ? in.readList(CurateOp::new) : null;
        facts = in.readBoolean() ? in.readList(CurateOp::new) : null;
        model = in.readOptionalString();
        dryRun = in.readBoolean();
        older = in.readBoolean();
        source = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        out.writeOptionalWriteable(exchange);
        out.writeBoolean(ops != null);
        if (ops != null) {
            out.writeList(ops);
        }
        out.writeBoolean(facts != null);
        if (facts != null) {
            out.writeList(facts);
        }
        out.writeOptionalString(model);
        out.writeBoolean(dryRun);
        out.writeBoolean(older);
        out.writeOptionalString(source);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        // The two null tests are equal when both are absent or both are present. For example,
        // exchange plus facts, or neither, both hit this error.
        if ((exchange == null) == (facts == null)) {
            e = ValidateActions.addValidationError("curate takes exactly one of [exchange] or [facts]", e);
        }
        // An exchange can be present and still fail here if its isEmpty() is true.
        if (exchange != null && exchange.isEmpty()) {
            e = ValidateActions.addValidationError("[exchange] must carry the user's turn", e);
        }
        // Each side is measured on its own: a 20000-char user turn with a 20000-char reply passes,
        // and 20001 chars on either side fails.
        if (exchange != null
                && (exchange.user().length() > MAX_TURN_CHARS || exchange.assistant().length() > MAX_TURN_CHARS)) {
            e = ValidateActions.addValidationError(
                    "[exchange] turns may be at most " + MAX_TURN_CHARS + " characters", e);
        }
        // Ops with facts is also caught by the check above; this adds a message that says why the
        // pair is refused.
        if (ops != null && facts != null) {
            e = ValidateActions.addValidationError(
                    "[ops] are proposed against an [exchange]; a [facts] pass proposes its own", e);
        }
        // Proposed ops share the cap on operations read from a model's reply.
        if (ops != null && ops.size() > OpParser.MAX_OPS) {
            e = ValidateActions.addValidationError("at most " + OpParser.MAX_OPS + " [ops] per pass", e);
        }
        if (facts != null && (facts.isEmpty() || facts.size() > MAX_FACTS)) {
            e = ValidateActions.addValidationError("[facts] must hold between 1 and " + MAX_FACTS + " facts", e);
        }
        // The source label starts with a lowercase letter, followed by up to 31 lowercase letters,
        // digits, underscores or hyphens, so 1 to 32 chars. "chat_v2" passes; "Chat" and "9x"
        // fail.
        if (source != null && !source.matches("[a-z][a-z0-9_-]{0,31}")) {
            e = ValidateActions.addValidationError("[source] must match [a-z][a-z0-9_-]{0,31}", e);
        }
        return e;
    }

    public MemoryScope scope() {
        return scope;
    }

    public Exchange exchange() {
        return exchange;
    }

    public List<CurateOp> ops() {
        return ops;
    }

    public List<CurateOp> facts() {
        return facts;
    }

    public String model() {
        return model;
    }

    public boolean dryRun() {
        return dryRun;
    }

    public boolean older() {
        return older;
    }

    public String source() {
        return source;
    }
}
