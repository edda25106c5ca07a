// Stand-in for the MiviVia SDK: the FederationID value, a UUID.
package io.miviVia.endpoint;

import java.util.Objects;
import java.util.UUID;

public final class FederationID {
    private final UUID uuid;

    public FederationID(UUID uuid) {
        this.uuid = Objects.requireNonNull(uuid);
    }

    /** A new, random ID. */
    public static FederationID random() {
        return new FederationID(UUID.randomUUID());
    }

    /** Parses the UUID text; a malformed text throws IllegalArgumentException. */
    public static FederationID fromString(String text) {
        if (text == null) throw new IllegalArgumentException("FederationID is null");
        return new FederationID(UUID.fromString(text.trim()));
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FederationID && uuid.equals(((FederationID) o).uuid);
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
