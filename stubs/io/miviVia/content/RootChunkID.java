// Stand-in for the MiviVia SDK: the RootChunkID value, a UUID.
package io.miviVia.content;

import java.util.Objects;
import java.util.UUID;

public final class RootChunkID {
    private final UUID uuid;

    public RootChunkID(UUID uuid) {
        this.uuid = Objects.requireNonNull(uuid);
    }

    /** A new, random ID. */
    public static RootChunkID random() {
        return new RootChunkID(UUID.randomUUID());
    }

    /** Parses the UUID text; a malformed text throws IllegalArgumentException. */
    public static RootChunkID fromString(String text) {
        if (text == null) throw new IllegalArgumentException("RootChunkID is null");
        return new RootChunkID(UUID.fromString(text.trim()));
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RootChunkID && uuid.equals(((RootChunkID) o).uuid);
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
