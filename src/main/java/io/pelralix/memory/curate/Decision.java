/*
 * Records what happened to one proposed change: the proposal, the change actually applied (or null
 * when refused), the ordered reason codes and a free-text note. accept and refuse build the two
 * outcomes. refuse appends the refusing code last, so refusal can read it from the end of the
 * list. The compact constructor guarantees a non-empty code list and a non-null detail, which the
 * stream format and toXContent both rely on.
 */
package io.pelralix.memory.curate;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One proposed change's fate: applied and legitimised by the rules, or refused and
 * accounted for by them.
 *
 * @param proposed What was proposed.
 * @param result What was applied, {@code null} when refused.
 * @param codes The rules that matter, non-empty — the proof when applied, the refusal when not.
 * @param detail A human note, for the detail a code cannot carry.
 */
public record Decision(
	CurateOp proposed,
	CurateOp result,
	List<ReasonCode> codes,
	String detail
) implements Writeable, ToXContentObject {

	/**
	 * Creates a decision, copying its rule list and defaulting an absent or empty one to
	 * {@link ReasonCode#ACCEPTED}, and a {@code null} detail to the empty string.
	 *
	 * @param proposed The change proposed.
	 * @param result The change applied, or {@code null} if refused.
	 * @param codes The rules behind it.
	 * @param detail The note recorded with it.
	 */
	public Decision {
		// An absent or empty list becomes ACCEPTED. This keeps codes non-empty, so the get(size -
		// 1) in refusal cannot go out of range.
		codes = codes == null || codes.isEmpty() ? List.of(ReasonCode.ACCEPTED) : List.copyOf(codes);
		// detail is written with writeString rather than the optional form, so it must be non-null
		// by the time writeTo runs.
		detail = detail == null ? "" : detail;
	}

	/**
	 * Reads a decision in the order {@link #writeTo} wrote it.
	 *
	 * @param in The stream to read from.
	 * @throws IOException On a read error.
	 */
	public Decision(final StreamInput in) throws IOException {
		// Either CurateOp may be absent, matching writeOptionalWriteable in writeTo. The detail is
		// a plain string because the constructor never leaves it null.
		this(
			in.readOptionalWriteable(CurateOp::new),
			in.readOptionalWriteable(CurateOp::new),
			in.readList(reader -> reader.readEnum(ReasonCode.class)),
			in.readString()
		);
	}

	/**
	 * Whether the change was applied.
	 *
	 * @return {@code true} if it was applied.
	 */
	public boolean accepted() {
		return result != null;
	}

	/**
	 * Why the change was refused — its final code, the reason to name.
	 *
	 * @return The refusal, or {@code null} if it was applied.
	 */
	public ReasonCode refusal() {
		// The last code is taken as the reason, matching refuse, which appends the refusing code
		// after the codes consulted. For fired [A, B] and code C, the refusal is C.
		return result == null ? codes.get(codes.size() - 1) : null;
	}

	/**
	 * Records an applied change with the rules that justified it.
	 *
	 * @param proposed The change proposed.
	 * @param result The change applied.
	 * @param codes The rules that allowed it.
	 * @return The accepted decision.
	 */
	public static Decision accept(final CurateOp proposed, final CurateOp result, final List<ReasonCode> codes) {
		return new Decision(proposed, result, codes, "");
	}

	/**
	 * Records a refused change, with the rules consulted and the one that refused it.
	 *
	 * @param proposed The change proposed.
	 * @param fired The rules consulted before refusing.
	 * @param code The rule that refused it.
	 * @param detail The note to record, or {@code null} for the code's own description.
	 * @return The refused decision.
	 */
	public static Decision refuse(final CurateOp proposed, final List<ReasonCode> fired, final ReasonCode code, final String detail) {
		final List<ReasonCode> codes = new ArrayList<>(fired);
		codes.add(code);

		// With no detail given, the refusing code's own description is stored, so a refused
		// decision always carries a readable note.
		return new Decision(proposed, null, codes, detail == null ? code.description() : detail);
	}

	@Override
	public void writeTo(final StreamOutput out) throws IOException {
		out.writeOptionalWriteable(proposed);
		out.writeOptionalWriteable(result);
		out.writeCollection(codes, StreamOutput::writeEnum);
		out.writeString(detail);
	}

	@Override
	public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
		builder.startObject();
		if (proposed != null) builder.field("proposed", proposed);

		// A decision without a proposal came from the rules
		else builder.field("origin", "rules");

		if (result != null) builder.field("result", result);
		else builder.field("reason", refusal().toWire());
		builder.startArray("rules");
		for (final ReasonCode c : codes) builder.value(c.toWire());

		builder.endArray();
		// An empty detail, which accept always stores, is left out of the output.
		if (!detail.isEmpty()) builder.field("detail", detail);
		return builder.endObject();
	}
}
