// Stand-in for the MiviVia SDK: the TransactionID value, a UUID.
package io.miviVia.networking;

import java.util.Objects;
import java.util.UUID;

public final class TransactionID {
    private final UUID uuid;

    public TransactionID(UUID uuid) {
        this.uuid = Objects.requireNonNull(uuid);
    }

    /** A new, random ID. */
    public static TransactionID random() {
        return new TransactionID(UUID.randomUUID());
    }

    /** Parses the UUID text; a malformed text throws IllegalArgumentException. */
    public static TransactionID fromString(String text) {
        if (text == null) throw new IllegalArgumentException("TransactionID is null");
        return new TransactionID(UUID.fromString(text.trim()));
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TransactionID && uuid.equals(((TransactionID) o).uuid);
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
