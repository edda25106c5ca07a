// Stand-in for the MiviVia SDK: the EndpointID value, a UUID.
package io.miviVia.endpoint;

import java.util.Objects;
import java.util.UUID;

public final class EndpointID {
    private final UUID uuid;

    public EndpointID(UUID uuid) {
        this.uuid = Objects.requireNonNull(uuid);
    }

    /** A new, random ID. */
    public static EndpointID random() {
        return new EndpointID(UUID.randomUUID());
    }

    /** Parses the UUID text; a malformed text throws IllegalArgumentException. */
    public static EndpointID fromString(String text) {
        if (text == null) throw new IllegalArgumentException("EndpointID is null");
        return new EndpointID(UUID.fromString(text.trim()));
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EndpointID && uuid.equals(((EndpointID) o).uuid);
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
