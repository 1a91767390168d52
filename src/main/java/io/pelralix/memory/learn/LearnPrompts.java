/*
 * Builds the text sent to a proposer: documents are packed into capped batches, a system prompt is
 * drawn from the curate and learn profiles, and one user message is built per batch. Each Shown
 * carries its 1-based place in its batch, and the input numbers documents the same way. A reply's
 * doc numbers are read back against that batch, so batches must reach the proposer in the same
 * order as built.
 */
package io.pelralix.memory.learn;

import io.pelralix.memory.curate.CurateProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The prompts that ask a proposer to read documents: which facts to propose
 * and, when the profile observes, what each document records. Pure text
 * building from the profiles.
 */
public final class LearnPrompts {

    /**
     * Placed between documents in the input, never before the first one.
     */
    public static final String SEPARATOR = "\n\n=====\n\n";

    private LearnPrompts() {}

    /** One document as the proposer sees it: its number in the batch, its date, title, sender and text. */
    public record Shown(int n, String id, String date, String title, String from, String text) {}

    /** The documents, packed into batches the profile caps. Too long a document is cut short. */
    public static List<List<Shown>> batches(LearnProfile profile, List<String[]> docs) {
        // each entry: {id, date, title, from, text}
        List<List<Shown>> out = new ArrayList<>();
        // Running character count of the current batch, reset whenever a new batch starts.
        List<Shown> cur = new ArrayList<>();
        int chars = 0;
        for (String[] d : docs) {
            String text = d[4] == null ? "" : d[4];
            // Cutting happens before the batch check, so only the cut length counts toward
            // batchChars.
            if (text.length() > profile.documentChars()) {
                text = text.substring(0, profile.documentChars());
            }
            // A new batch starts when the current one is full or this document would push it past
            // batchChars. With batchChars 1000, documents of 600 and 500 characters go into two
            // batches. A non-empty batch is required, so a single document is always placed even
            // when it alone exceeds batchChars.
            if (!cur.isEmpty() && (cur.size() >= profile.batchDocuments()
                    || chars + text.length() > profile.batchChars())) {
                out.add(cur);
                cur = new ArrayList<>();
                chars = 0;
            }
            // n restarts at 1 in every batch.
            cur.add(new Shown(cur.size() + 1, d[0], d[1], d[2], d[3], text));
            chars += text.length();
        }
        if (!cur.isEmpty()) out.add(cur);
        return out;
    }

    public static String system(CurateProfile curate, LearnProfile learn) {
        List<String> lines = new ArrayList<>();
        // A profile preamble replaces the default opening line entirely.
        lines.add(curate.preamble() != null ? curate.preamble()
            : "You read documents for " + curate.assistant() + " and propose what to remember about the " + curate.subject() + ".");
        // The JSON shape asked for depends on whether the profile observes; without it,
        // observations are never mentioned.
        if (learn.observes()) {
            lines.add("Return ONLY a JSON object, no code fence: {\"facts\":[{\"doc\":n,\"text\":\"...\",\"kind\":\"<kind>\"}],"
                + "\"observations\":[{\"doc\":n,\"type\":\"<type>\",...}]}. Use [] for either when there is nothing.");
        } else {
            lines.add("Return ONLY a JSON object, no code fence: {\"facts\":[{\"doc\":n,\"text\":\"...\",\"kind\":\"<kind>\"}]}; [] if nothing.");
        }
        lines.add("facts: durable facts about the " + curate.subject() + ", each with the number (n) of the document it comes from. kinds:");
        for (Map.Entry<String, String> k : curate.kinds().entrySet()) {
            // A kind with an empty description is listed by name alone.
            lines.add("  " + k.getKey() + (k.getValue().isEmpty() ? "" : " = " + k.getValue()));
        }
        if (learn.observes()) {
            lines.add("observations: one object per thing a document records, with \"doc\" (the document's number) and \"type\". types:");
            for (LearnProfile.ObservationType t : learn.observations().values()) {
                // Each observation type is listed with its fields, each showing the format its
                // type expects.
                StringBuilder sb = new StringBuilder("  ").append(t.name());
                if (!t.description().isEmpty()) sb.append(" = ").append(t.description());
                sb.append(". fields: ");
                List<String> fs = new ArrayList<>();
                for (LearnProfile.Field f : t.fields().values()) {
                    fs.add(f.name() + " (" + describe(f) + ")");
                }
                sb.append(String.join(", ", fs));
                lines.add(sb.toString());
            }
        }
        lines.add("Rules:");
        lines.add("- One short third-person fact per item, each fact once. At most " + learn.maxFactsPerBatch() + " facts.");
        lines.add("- Never record payment details, account, card, confirmation or membership numbers, street addresses, phone numbers, email addresses or anyone's full name, in a fact or in any field.");
        lines.add("- Never infer health, religion or other sensitive traits from indirect hints; record them only when stated.");
        lines.add("- Marketing, offers and newsletters are not evidence about the " + curate.subject() + ".");
        if (learn.observes()) {
            lines.add("- Every observation is counted across all of the documents and years: do not spend facts on what observations record. Facts are for what a list of observations cannot show.");
            lines.add("- Leave out any field you cannot read from the document. Never guess a field.");
        }
        // the profile's own rules, with {subject} replaced by the subject's name
        for (String line : learn.instructions()) {
            lines.add(line.replace("{subject}", curate.subject()));
        }
        return String.join("\n", lines);
    }

    private static String describe(LearnProfile.Field f) {
        // Enum fields list their allowed values joined by bars. Dates and coordinates get an
        // explicit format, and any other type shows its lower-cased name.
        String s = switch (f.type()) {
            case ENUM -> String.join("|", f.values());
            case DATE -> "YYYY-MM-DD";
            case LATITUDE -> "latitude, two decimals";
            case LONGITUDE -> "longitude, two decimals";
            default -> f.type().name().toLowerCase(Locale.ROOT);
        };
        return s;
    }

    /** The user message for one batch: numbered, labelled, separated visibly. */
    public static String input(List<Shown> batch, String note) {
        StringBuilder sb = new StringBuilder();
        // A note, when given, comes before the first document.
        if (note != null && !note.isBlank()) {
            sb.append(note).append("\n\n");
        }
        for (int i = 0; i < batch.size(); i++) {
            Shown d = batch.get(i);
            if (i > 0) sb.append(SEPARATOR);
            // Each header reads "#n date", or "undated" when the date is null.
            sb.append('#').append(d.n()).append(' ')
              .append(d.date() == null ? "undated" : d.date()).append('\n');
            if (d.from() != null && !d.from().isBlank()) {
                sb.append("From: ").append(oneLine(d.from())).append('\n');
            }
            if (d.title() != null && !d.title().isBlank()) {
                sb.append("Title: ").append(oneLine(d.title())).append('\n');
            }
            sb.append(d.text());
        }
        return sb.toString();
    }

    /**
     * Keeps the From and Title values to one line each, so they cannot break the header layout.
     */
    private static String oneLine(String s) {
        // one line, at most 200 characters
        String t = s.replaceAll("\\s+", " ").trim();
        return t.length() > 200 ? t.substring(0, 200) : t;
    }
}
