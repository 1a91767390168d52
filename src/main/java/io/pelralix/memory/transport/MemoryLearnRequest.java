/*
 * Carries one learn call: a scope, either inline documents or an index source, an optional profile
 * name and job id, dry-run and wait flags, and an optional reference date string. A null scope
 * becomes empty. Documents are copied into an unmodifiable list, with null meaning absent, which
 * writeTo marks with a presence boolean so the stream constructor can tell absent from empty.
 * validate() gathers every error and checks each inline document by position, so messages point at
 * [documents][i].
 */
package io.pelralix.memory.transport;

import io.pelralix.common.action.ActionRequestValidationException;
import io.pelralix.common.action.ValidateActions;
import io.pelralix.core.action.ActionRequest;
import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.memory.learn.IndexSource;
import io.pelralix.memory.learn.LearnDocument;
import io.pelralix.memory.model.MemoryScope;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * {@code cluster:admin/lucenia/memory/learn} — hand the pipeline raw material to learn into the
 * scope's memory. Exactly one channel feeds a call: inline {@code documents}, or an index
 * {@code source}. An optional {@code job_id} names the job.
 */
public class MemoryLearnRequest extends ActionRequest {

    /** Upper bound on inline documents and on a source's size. */
    public static final int MAX_DOCUMENTS = 5000;

    /**
     * A job id is a lowercase letter or digit followed by up to 63 lowercase letters, digits,
     * underscores or hyphens, so 1 to 64 chars. "run-01" matches; "-run" and "Run" do not.
     * MemoryLearnJobRequest checks against the same pattern.
     */
    public static final Pattern JOB_ID = Pattern.compile("[a-z0-9][a-z0-9_-]{0,63}");

    private final MemoryScope scope;
    private final List<LearnDocument> documents;
    private final IndexSource source;
    private final String profile;
    private final String jobId;
    private final boolean dryRun;
    private final boolean waitForCompletion;
    private final String referenceDate;

    public MemoryLearnRequest(
            MemoryScope scope,
            List<LearnDocument> documents,
            IndexSource source,
            String profile,
            String jobId,
            boolean dryRun,
            boolean waitForCompletion,
            String referenceDate
    ) {
        this.scope = scope == null ? MemoryScope.builder().build() : scope;
        // List.copyOf throws on null elements, and later changes to the caller's list don't reach
        // the request.
        this.documents = documents == null ? null : List.copyOf(documents);
        this.source = source;
        this.profile = profile;
        this.jobId = jobId;
        this.dryRun = dryRun;
        this.waitForCompletion = waitForCompletion;
        this.referenceDate = referenceDate;
    }

    public MemoryLearnRequest(StreamInput in) throws IOException {
        super(in);
        scope = new MemoryScope(in);
        // Reads the presence flag that writeTo writes; false leaves documents null rather than
        // empty.
        documents = in.readBoolean() ? in.readList(LearnDocument::new) : null;
        source = in.readOptionalWriteable(IndexSource::new);
        profile = in.readOptionalString();
        jobId = in.readOptionalString();
        dryRun = in.readBoolean();
        waitForCompletion = in.readBoolean();
        referenceDate = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        scope.writeTo(out);
        out.writeBoolean(documents != null);
        if (documents != null) {
            out.writeList(documents);
        }
        out.writeOptionalWriteable(source);
        out.writeOptionalString(profile);
        out.writeOptionalString(jobId);
        out.writeBoolean(dryRun);
        out.writeBoolean(waitForCompletion);
        out.writeOptionalString(referenceDate);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        // True when both are absent or both are present; either case is refused.
        if ((documents == null) == (source == null)) {
            e = ValidateActions.addValidationError("learn takes exactly one of [documents] or [source]", e);
        }
        if (documents != null) {
            // A count error does not stop the per-document loop below, so an oversized list also
            // reports each bad document.
            if (documents.isEmpty() || documents.size() > MAX_DOCUMENTS) {
                e = ValidateActions.addValidationError("[documents] must hold between 1 and " + MAX_DOCUMENTS + " documents", e);
            }
            // The counter gives each error its position: the third document is reported as
            // [documents][2].
            int i = 0;
            for (LearnDocument d : documents) {
                if (d.isEmpty()) {
                    e = ValidateActions.addValidationError(
                            "[documents][" + i + "] carries no text, content, facts or observations", e);
                }
                // The limit is per document, not a total over the list; 1000000 chars passes and
                // 1000001 fails.
                if (d.text() != null && d.text().length() > LearnDocument.MAX_TEXT) {
                    e = ValidateActions.addValidationError(
                            "[documents][" + i + "] text may be at most " + LearnDocument.MAX_TEXT + " characters",
                            e);
                }
                // An as_of string that yields no date() is reported with both accepted forms in
                // the message.
                if (d.asOf() != null && d.date() == null) {
                    e = ValidateActions.addValidationError(
                            "[documents][" + i + "][as_of] must be a date (YYYY-MM-DD) or an ISO date-time", e);
                }
                i++;
            }
        }
        if (source != null) {
            // isBlank also refuses an index name made only of whitespace.
            if (source.index() == null || source.index().isBlank()) {
                e = ValidateActions.addValidationError("[source][index] is required", e);
            }
            // Any one of the three fields is enough; only all three null is an error.
            if (source.textField() == null && source.factsField() == null && source.observationsField() == null) {
                e = ValidateActions.addValidationError(
                        "[source] needs a [text_field] (or [facts_field] / [observations_field])", e);
            }
            // The source size uses the same 1 to 5000 range as the inline documents.
            if (source.size() < 1 || source.size() > MAX_DOCUMENTS) {
                e = ValidateActions.addValidationError("[source][size] must be between 1 and " + MAX_DOCUMENTS, e);
            }
        }
        if (jobId != null && !JOB_ID.matcher(jobId).matches()) {
            e = ValidateActions.addValidationError("[job_id] must match " + JOB_ID.pattern(), e);
        }
        // A profile name is a letter or digit followed by up to 127 letters, digits, dots,
        // underscores or hyphens, so 1 to 128 chars. "neutral" passes as an ordinary label.
        if (profile != null && !profile.matches("[a-zA-Z0-9][a-zA-Z0-9._-]{0,127}")) {
            e = ValidateActions.addValidationError("[profile] must name an organization's profile or [neutral]", e);
        }
        if (referenceDate != null) {
            try {
                // Parsed only to check it; the field keeps the string. The ISO local-date form
                // needs four-digit year, two-digit month and two-digit day, and a day past the
                // month's end fails.
                LocalDate.parse(referenceDate);
            } catch (DateTimeParseException ex) {
                e = ValidateActions.addValidationError("[reference_date] must be YYYY-MM-DD", e);
            }
        }
        return e;
    }

    public MemoryScope scope() {
        return scope;
    }

    public List<LearnDocument> documents() {
        return documents;
    }

    public IndexSource source() {
        return source;
    }

    public String profile() {
        return profile;
    }

    public String jobId() {
        return jobId;
    }

    public boolean dryRun() {
        return dryRun;
    }

    public boolean waitForCompletion() {
        return waitForCompletion;
    }

    public String referenceDate() {
        return referenceDate;
    }
}
