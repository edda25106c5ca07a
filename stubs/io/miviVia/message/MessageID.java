// Stand-in for the MiviVia SDK: the MessageID value, a UUID.
package io.miviVia.message;

import java.util.Objects;
import java.util.UUID;

public final class MessageID {
    private final UUID uuid;

    public MessageID(UUID uuid) {
        this.uuid = Objects.requireNonNull(uuid);
    }

    /** A new, random ID. */
    public static MessageID random() {
        return new MessageID(UUID.randomUUID());
    }

    /** Parses the UUID text; a malformed text throws IllegalArgumentException. */
    public static MessageID fromString(String text) {
        if (text == null) throw new IllegalArgumentException("MessageID is null");
        return new MessageID(UUID.fromString(text.trim()));
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MessageID && uuid.equals(((MessageID) o).uuid);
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
