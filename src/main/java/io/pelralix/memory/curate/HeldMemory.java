/*
 * Immutable view of one memory for curation, built directly or lifted from a MemoryRecord through
 * from, where the profile decides the kind and the pinned flag. The compact constructor copies the
 * tag map, so later changes to the caller's map are not seen by evidence or hiddenBy.
 */
package io.pelralix.memory.curate;

import io.pelralix.memory.model.MemoryRecord;
import io.pelralix.memory.model.MemoryScope;

import java.util.Map;
import java.util.Set;

/**
 * A memory as the curation engine sees it.
 *
 * <p>Kinds are opaque strings owned by the profile; {@link #from} falls back to
 * the profile's default kind for unknown kind tags. {@link #tags} is the
 * complete tag map including the reserved keys (kind, pinned, topic, source,
 * evidence — also exported as constants below); {@link #scope} is the
 * memory's scope (null for unscoped memories); {@link #topic} and
 * {@link #source} are derived from the tags. {@link #pinned} merges the stored
 * flag, the {@code pinned} tag, and the profile's pinned kinds.
 */
public record HeldMemory(String id, String text, String kind, boolean pinned,
                         String source, String topic, Map<String, String> tags,
                         MemoryScope scope) {

    /**
     * Reserved tag keys read by from and evidence.
     */
    public static final String TAG_KIND = "kind";
    public static final String TAG_PINNED = "pinned";
    public static final String TAG_SOURCE = "source";
    public static final String TAG_TOPIC = "topic";
    public static final String TAG_EVIDENCE = "evidence";

    public HeldMemory {
        // Null tags become an empty map; otherwise Map.copyOf makes an unmodifiable copy, which
        // throws on null keys or values.
        tags = tags == null ? Map.of() : Map.copyOf(tags);
    }

    /** Convenience factory for unscoped memories without tags. */
    public static HeldMemory of(String id, String text, String kind, boolean pinned,
                                String source, String topic) {
        // With empty tags, hiddenBy is always false for such a memory.
        return new HeldMemory(id, text, kind, pinned, source, topic, Map.of(), null);
    }

    /** Lift a storage record into a held memory (unknown kinds fall back to the default). */
    public static HeldMemory from(MemoryRecord record, CurateProfile profile) {
        Map<String, String> tags = record.tags() == null ? Map.of() : record.tags();
        String tagged = tags.get(TAG_KIND);
        // A kind tag the profile does not know, or no kind tag, falls back to the default kind.
        String kind = tagged != null && profile.isKind(tagged) ? tagged : profile.defaultKind();
        String pinnedTag = tags.get(TAG_PINNED);
        // A pinned tag with any value other than "true", such as "false", overrides the profile's
        // pinned kinds, which apply only when no tag exists; a pinned record stays pinned either
        // way.
        boolean pinned = record.pinned() || "true".equals(pinnedTag)
                || (pinnedTag == null && profile.pinnedKinds().contains(kind));
        return new HeldMemory(record.id(), record.memory(), kind, pinned,
                tags.get(TAG_SOURCE), tags.get(TAG_TOPIC), tags, record.scope());
    }

    /** Evidence ids recorded in this memory's evidence tag. */
    public Set<String> evidence() {
        // The tag is parsed again on each call; nothing is cached.
        return Evidence.parse(tags.get(TAG_EVIDENCE));
    }

    /** Whether the memory carries any of the profile's hidden tags. */
    public boolean hiddenBy(CurateProfile profile) {
        for (String key : profile.hiddenTags()) {
            // Only the presence of the key matters; its value is ignored.
            if (tags.containsKey(key)) {
                return true;
            }
        }
        return false;
    }
}
