// Stand-in for the MiviVia SDK: the TagID value, a UUID.
package io.miviVia.tag;

import java.util.Objects;
import java.util.UUID;

public final class TagID {
    private final UUID uuid;

    public TagID(UUID uuid) {
        this.uuid = Objects.requireNonNull(uuid);
    }

    /** A new, random ID. */
    public static TagID random() {
        return new TagID(UUID.randomUUID());
    }

    /** Parses the UUID text; a malformed text throws IllegalArgumentException. */
    public static TagID fromString(String text) {
        if (text == null) throw new IllegalArgumentException("TagID is null");
        return new TagID(UUID.fromString(text.trim()));
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagID && uuid.equals(((TagID) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
