/*
 * Defines the fixed set of reason codes a curation pass attaches to its decisions, each bound at
 * declaration to an Effect and a description. The Effect groups codes for callers that need only
 * the outcome: ACCEPT for the single unchanged case, REWRITE for edits that still proceed, REFUSE
 * for drops, ORIGINATE for changes a pass makes on its own. Codes travel as lowercase constant
 * names, and toWire and fromWire convert only by case, so renaming a constant changes its wire
 * form. Descriptions are plain text and play no part in the wire form.
 */
package io.pelralix.memory.curate;

import java.util.Locale;

/**
 * The closed vocabulary of curation reason codes.
 *
 * <p>Every decision a pass makes — a proposed operation accepted, rewritten,
 * or refused; a held memory re-cut, re-filed, or forgotten — carries a code
 * from this list. Each member carries a human-readable description.
 *
 * <p>{@link #PRIVACY} says "a privacy rule matched" and drops the field; the
 * matched text is never recorded.
 */
public enum ReasonCode {

    /** The operation passed every rule unchanged. */
    ACCEPTED(Effect.ACCEPT, "the operation passed every rule unchanged"),
    /** A correction proposed as an add replaces the one held memory it corrects. */
    SUPERSEDED(Effect.REWRITE, "a correction proposed as an add replaces the one held memory it corrects"),
    /** A near-duplicate that says more replaces the held memory it repeats. */
    MORE_PRECISE(Effect.REWRITE, "a near-duplicate that says more replaces the held memory it repeats"),
    /** Kind re-filed by a profile rule, whatever the proposal said. */
    KIND_REFILED(Effect.REWRITE, "the kind was re-filed by a profile rule, whatever the proposal said"),
    /** Advice or instructions removed, leaving only the fact. */
    ADVICE_STRIPPED(Effect.REWRITE, "advice or instructions were removed, leaving only the fact"),
    /** Profile trivia removed, leaving only the relevant part. */
    TRIVIA_STRIPPED(Effect.REWRITE, "profile trivia was removed, leaving only the relevant part"),
    /** Proposals or held memories saying the same thing became one. */
    MERGED(Effect.REWRITE, "proposals or held memories saying the same thing became one"),

    /** The kind is not one of the profile's kinds. */
    UNKNOWN_KIND(Effect.REFUSE, "the kind is not one of the profile's kinds"),
    /** The text is empty, too short or too long. */
    TEXT_LENGTH(Effect.REFUSE, "the text is empty, too short or too long"),
    /** The text is advice or an instruction, not a fact. */
    ADVICE(Effect.REFUSE, "the text is advice or an instruction, not a fact"),
    /** The text is trivia under the profile's trivia rule. */
    TRIVIA(Effect.REFUSE, "the text is trivia under the profile's trivia rule"),
    /** The id was not among the memories shown for the caller's scope. */
    NOT_SHOWN(Effect.REFUSE, "the id was not among the memories shown for the caller's scope"),
    /** The id was already changed in this pass; one change per id. */
    ID_ALREADY_CHANGED(Effect.REFUSE, "the id was already changed in this pass; one change per id"),
    /** A pinned memory changes only through the user's explicit correction. */
    PINNED_PROTECTED(Effect.REFUSE, "a pinned memory changes only through the user's explicit correction"),
    /** A protected memory may not be changed by this kind of pass. */
    PROTECTED(Effect.REFUSE, "a protected memory may not be changed by this kind of pass"),
    /** The fact is already remembered. */
    DUPLICATE(Effect.REFUSE, "the fact is already remembered"),
    /** The profile drops this kind (or this dated form of it). */
    DROPPED_KIND(Effect.REFUSE, "the profile drops this kind (or this dated form of it)"),
    /** Over the profile's cap on how many memories proposals may hold. */
    CAP(Effect.REFUSE, "over the profile's cap on how many memories proposals may hold"),
    /** The wording is not grounded in what the model was shown. */
    NOT_GROUNDED(Effect.REFUSE, "the wording is not grounded in what the model was shown"),
    /** Older evidence may refine a held memory but never reverse it. */
    OLDER_EVIDENCE(Effect.REFUSE, "older evidence may refine a held memory but never reverse it"),
    /** The reply could not be read as operations. */
    MALFORMED(Effect.REFUSE, "the reply could not be read as operations"),

    /** A held memory that is trivia was cut down to its relevant part, or forgotten. */
    TIDY_TRIVIA(Effect.ORIGINATE, "a held memory that is trivia was cut down to its relevant part, or forgotten"),
    /** A held memory filed under the wrong kind was re-filed. */
    TIDY_KIND(Effect.ORIGINATE, "a held memory filed under the wrong kind was re-filed"),
    /** A held memory that repeats another held memory was forgotten. */
    TIDY_DUPLICATE(Effect.ORIGINATE, "a held memory that repeats another held memory was forgotten"),

    /** A privacy rule matched; the fact or field was dropped. The matched text is never recorded. */
    PRIVACY(Effect.REFUSE, "a privacy rule matched; the fact or field was dropped (the matched text is never recorded)"),
    /** A learned pattern (a roll-up) already says this. */
    COVERED(Effect.REFUSE, "a learned pattern (a roll-up) already says this"),
    /** The profile's selection rules leave this document unread. */
    UNSELECTED(Effect.REFUSE, "the profile's selection rules leave this document unread"),

    /** A roll-up rule wrote this pattern from counted observations. */
    ROLLUP(Effect.ORIGINATE, "a roll-up rule wrote this pattern from counted observations"),
    /** Learned prose a roll-up now says was folded into it. */
    FOLDED(Effect.ORIGINATE, "learned prose a roll-up now says was folded into it");

    /** What a code means at the outcome level. */
    public enum Effect {
        /** The operation survives unchanged. */
        ACCEPT,
        /** The operation was edited but still proceeds. */
        REWRITE,
        /** The operation was dropped. */
        REFUSE,
        /** A pass originated a change itself. */
        ORIGINATE
    }

    /**
     * Set once per constant; callers can branch on this instead of listing individual codes.
     */
    private final Effect effect;
    /**
     * Display text only; neither toWire nor fromWire reads it, so editing it changes no stored or
     * transmitted value.
     */
    private final String description;

    /**
     * Runs once for each constant when the enum class initializes; both fields are final
     * afterwards.
     */
    ReasonCode(Effect effect, String description) {
        this.effect = effect;
        this.description = description;
    }

    /** The outcome class this code belongs to. */
    public Effect effect() {
        // The same code always yields the same effect; PRIVACY, for example, is REFUSE even when
        // only a single field is dropped.
        return effect;
    }

    /** Human-readable explanation. */
    public String description() {
        // Returns the string given at declaration, unchanged.
        return description;
    }

    /** The lowercase wire form. */
    public String toWire() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Parse the lowercase wire form back into a code. */
    public static ReasonCode fromWire(String wire) {
        // Matching ignores case in practice, so "Merged" and "MERGED" both resolve; an unknown
        // name makes valueOf throw IllegalArgumentException, and a null wire throws
        // NullPointerException from toUpperCase.
        return ReasonCode.valueOf(wire.toUpperCase(Locale.ROOT));
    }
}
