/*
 * Builds the text prompts for two model roles from a CurateProfile. One is an incremental curator
 * that turns the latest exchange into add, update and delete operations. The other is a batch
 * consolidator that folds numbered candidate facts into the held memories. Each role has a system
 * prompt filled from the profile's subject, assistant name, kinds and addenda, and a user message
 * listing held memories and the new material. Lines are collected in a list and joined with
 * newlines. Pinned status comes from Reconciler.isPinned and exclusion from Consolidator.owned.
 */
package io.pelralix.memory.curate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The curator's prompts, generated from a {@link CurateProfile}: the profile's
 * nouns, kinds and additions fill in the text.
 *
 * <p>The {@link #OLDER_NOTE} (older evidence does not overwrite what the memory
 * now holds) is added to the consolidator's input when the candidates come from
 * older evidence.
 */
public final class CuratePrompts {

	/** The note telling the consolidator that held memories win over older evidence. */
	public static final String OLDER_NOTE = "These candidates come from OLDER evidence than what the memory holds. Where they conflict with a held memory, the held memory is right: do not update it towards the older evidence. Older evidence is for history and long-term patterns.";

	/**
	 * Only static methods are offered, so the class is never instantiated.
	 */
	private CuratePrompts() {}

	/**
	 * The system prompt for the incremental curator, generated from the profile's nouns,
	 * kinds and additions.
	 *
	 * @param p The profile the curator maintains.
	 * @return The curator's system prompt.
	 */
	public static String curator(final CurateProfile p) {
		final String subject = p.subject();
		final String assistant = p.assistant();
		final List<String> lines = new ArrayList<>();
		// A profile preamble replaces the default opening sentence. Because the default sentence
		// also says what input is shown, that part is added on its own when a preamble is used, so
		// the model is told about the exchange and held memories either way.
		lines.add(p.preamble() != null
			? p.preamble()
			: "You maintain " + assistant + "'s memory of ONE " + subject + ". You are shown the latest exchange and the memories already held.");
		if (p.preamble() != null) {
			lines.add("You are shown the latest exchange and the memories already held.");
		}
		lines.add("Return ONLY a JSON array of operations, [] if nothing should change:");
		lines.add("  {\"op\":\"add\",\"text\":\"...\",\"kind\":\"<kind>\"}            a new durable fact about the " + subject);
		lines.add("  {\"op\":\"update\",\"id\":\"<id>\",\"text\":\"...\",\"kind\":\"<kind>\"} a held memory that changed or became more precise");
		lines.add("  {\"op\":\"delete\",\"id\":\"<id>\"}                              a held memory the " + subject + " says is no longer true");
		lines.add("kinds:");
		// Kinds are listed in the map's iteration order. An empty description prints just the
		// name: a kind "diet" with description "" appears as "  diet", and with "food rules" as "
		// diet = food rules".
		for (final Map.Entry<String, String> k : p.kinds().entrySet()) {
			lines.add("  " + k.getKey() + (k.getValue().isEmpty() ? "" : " = " + k.getValue()));
		}
		if (!p.pinnedKinds().isEmpty()) {
			// Pinned kinds are sorted because a set's iteration order may vary, which would change
			// the prompt text between runs for the same profile.
			lines.add("Kinds that are pinned (must always be respected): " + String.join(", ", sorted(p.pinnedKinds())) + ".");
		}
		lines.add("Held memories marked pinned are the " + subject + "'s foundation: what they stated directly, and their constraints.");
		lines.add("Rules:");
		lines.add("- Remember only durable facts about the " + subject.toUpperCase(Locale.ROOT) + " that would change future answers. A question is not a fact.");
		lines.add("- Never remember " + assistant + "'s suggestions as the " + subject + "'s preferences. A " + subject + " asking about something is not a preference for it.");
		lines.add("- When new information contradicts or refines a held memory, UPDATE that memory. Never add a second memory that contradicts one already held.");
		lines.add("- When the " + subject + " says something is no longer true, DELETE it (or UPDATE it if they said what is true now).");
		lines.add("- One fact per memory, in the third person, short. A fact only: never advice, a plan or an instruction to " + assistant + " ('plan…', 'keep in mind…', 'make sure…').");
		lines.add("- A correction of a held memory (same entity, same topic) is ALWAYS an UPDATE of that memory's id, never an add.");
		lines.add("- Do not infer sensitive traits (health, religion, ethnicity, politics) from indirect hints. Record a constraint only when the " + subject + " states it.");
		lines.add("- A pinned memory changes only when the " + subject + " says, in this exchange, that it changed or is no longer true: then UPDATE it to what is true now (or DELETE it). Never update or delete a pinned memory because the exchange does not mention it, or to reword it.");
		lines.add("- Use only ids from the held memories.");
		// Profile additions are appended after the built-in rules, one list element per prompt
		// line.
		lines.addAll(p.promptAddendum());
		return String.join("\n", lines);
	}

	/**
	 * The per-turn curator user message: held memories then the latest exchange, one line
	 * per fact.
	 *
	 * @param p The profile labelling the speakers.
	 * @param held The memories already held.
	 * @param exchange The newest exchange to curate.
	 * @return The curator's user message.
	 */
	public static String curatorInput(final CurateProfile p, final List<HeldMemory> held, final Exchange exchange) {
		final List<String> lines = new ArrayList<>();
		lines.add("Held memories:");
		// An empty held list still gets its header and an explicit "(none)", so the model sees
		// that nothing is held rather than a missing section.
		if (held.isEmpty()) {
			lines.add("(none)");
		}
		for (final HeldMemory m : held) {
			// Each line shows the id the model must use in update and delete operations, the kind,
			// a pinned marker when Reconciler.isPinned says so, and the text flattened to one
			// line. For example: "- id=m1 (diet, pinned) Avoids gluten."
			lines.add("- id=" + m.id() + " (" + m.kind() + (Reconciler.isPinned(p, m) ? ", pinned" : "") + ") " + oneLine(m.text()));
		}
		lines.add("");
		lines.add("Latest exchange:");
		// Exchange has already turned absent messages into empty strings, so each speaker line is
		// always present, possibly with nothing after the label.
		lines.add(p.userLabel() + ": " + oneLine(exchange.user()));
		lines.add(p.assistantLabel() + ": " + oneLine(exchange.assistant()));
		return String.join("\n", lines);
	}

	/**
	 * The batch consolidator prompt: repeats and near-repeats become one fact, trivia goes,
	 * and protected or pinned memories are never reworded.
	 *
	 * @param p The profile the consolidator maintains.
	 * @return The consolidator's system prompt.
	 */
	public static String consolidator(final CurateProfile p) {
		final String subject = p.subject();
		final List<String> lines = new ArrayList<>();
		lines.add("You keep " + p.assistant() + "'s memory of ONE " + subject + " tidy. You get what the memory HOLDS (with ids) and CANDIDATE facts just read (numbered).");
		lines.add("Return the FEWEST, most precise facts. ONLY a JSON array, [] if nothing should change:");
		lines.add("  {\"op\":\"add\",\"text\":\"...\",\"kind\":\"<kind>\",\"from\":[candidate numbers]}            a new fact, merged from one or more candidates");
		lines.add("  {\"op\":\"update\",\"id\":\"<held id>\",\"text\":\"...\",\"kind\":\"<kind>\",\"from\":[numbers]}  a held memory the candidates repeat or make more precise");
		lines.add("  {\"op\":\"merge\",\"ids\":[\"<held id>\",\"<held id>\"],\"text\":\"...\",\"kind\":\"<kind>\"}       held memories that say the same thing, as one");
		lines.add("  {\"op\":\"delete\",\"id\":\"<held id>\"}                                                  a held memory that is trivia or a repeat");
		lines.add("kinds:");
		for (final Map.Entry<String, String> k : p.kinds().entrySet()) {
			lines.add("  " + k.getKey() + (k.getValue().isEmpty() ? "" : " = " + k.getValue()));
		}
		lines.add("Rules:");
		lines.add("- One fact per memory, third person, short. Repeats and near-repeats become ONE fact: never two memories that say the same thing.");
		lines.add("- When a candidate repeats a held memory, UPDATE that memory (only if the new wording says more), never add a second one.");
		lines.add("- Keep every candidate that is a real, useful fact: only merge repeats and drop trivia.");
		lines.add("- Held memories marked [protected] or [pinned] are the " + subject + "'s foundation: never reword, merge or delete them. Only if a candidate clearly CONTRADICTS a [protected] memory may you update it, adding \"contradicts\":true.");
		lines.add("- Every add and update lists the candidates it came from in \"from\". Use only ids from HOLDS.");
		lines.addAll(p.consolidateAddendum());
		return String.join("\n", lines);
	}

	/**
	 * The batch consolidator user message: the held memories except those
	 * {@link Consolidator#owned} excludes, then the numbered candidates to fold in.
	 *
	 * @param p The profile marking protected sources and pinned memories.
	 * @param held The full held set.
	 * @param plan The candidate plan supplying the numbered items.
	 * @param older Whether the candidates come from older evidence than the memory holds.
	 * @return The consolidator's user message.
	 */
	public static String consolidatorInput(final CurateProfile p, final List<HeldMemory> held, final Consolidator.Plan plan, final boolean older) {
		final List<String> lines = new ArrayList<>();
		// The older-evidence note goes before HOLDS so the model reads it before comparing
		// candidates with held memories.
		if (older) {
			lines.add(OLDER_NOTE);
		}
		lines.add("HOLDS:");
		int n = 0;
		for (final HeldMemory m : held) {
			// Memories that Consolidator.owned selects are left out of the prompt and not counted,
			// so the consolidator is never shown them to reword or delete.
			if (Consolidator.owned(p, m)) {
				continue;
			}
			n++;
			// [protected] is added when the memory's source is one of the profile's protected
			// sources, and [pinned] when Reconciler.isPinned says so. Both can apply, giving "
			// [protected] [pinned]". A null source skips the set lookup.
			final String flags = (m.source() != null && p.protectedSources().contains(m.source()) ? " [protected]" : "")
				+ (Reconciler.isPinned(p, m) ? " [pinned]" : "");
			lines.add("- " + m.id() + " (" + m.kind() + ")" + flags + " " + oneLine(m.text()));
		}
		// n counts only the listed memories, so "(nothing yet)" appears both when held is empty
		// and when every held memory was excluded.
		if (n == 0) {
			lines.add("(nothing yet)");
		}
		lines.add("");
		lines.add("CANDIDATES:");
		final List<String> texts = plan.candidateTexts();
		final List<String> kinds = plan.candidateKinds();
		// Candidates are numbered from 1 to match the numbers the model returns in "from", so the
		// list's third entry prints as #3. kinds is indexed in step with texts, so it must be at
		// least as long.
		for (int i = 0; i < texts.size(); i++) {
			lines.add("#" + (i + 1) + " (" + kinds.get(i) + ") " + oneLine(texts.get(i)));
		}
		return String.join("\n", lines);
	}

	/**
	 * Collapses whitespace so a multi-line text fits on one prompt line.
	 *
	 * @param s The text.
	 * @return The trimmed single-spaced line, or {@code ""} for {@code null}.
	 */
	private static String oneLine(final String s) {
		// Every run of whitespace, including newlines and tabs, becomes one space, and the ends
		// are trimmed. "Likes\n\n  tea " becomes "Likes tea", keeping one memory or message per
		// prompt line.
		return s == null ? "" : s.replaceAll("\\s+", " ").trim();
	}

	/**
	 * A set as a sorted list, so prompts list kinds in one order every run.
	 *
	 * @param s The set.
	 * @return The elements sorted in natural order.
	 */
	private static List<String> sorted(final Set<String> s) {
		final List<String> out = new ArrayList<>(s);
		// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
		out.sort(String::compareTo);
		return out;
	}
}
