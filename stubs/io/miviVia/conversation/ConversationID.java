// Stand-in for the MiviVia SDK: the ConversationID value, a UUID.
package io.miviVia.conversation;

import java.util.Objects;
import java.util.UUID;

public final class ConversationID {
    private final UUID uuid;

    public ConversationID(UUID uuid) {
        this.uuid = Objects.requireNonNull(uuid);
    }

    /** A new, random ID. */
    public static ConversationID random() {
        return new ConversationID(UUID.randomUUID());
    }

    /** Parses the UUID text; a malformed text throws IllegalArgumentException. */
    public static ConversationID fromString(String text) {
        if (text == null) throw new IllegalArgumentException("ConversationID is null");
        return new ConversationID(UUID.fromString(text.trim()));
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConversationID && uuid.equals(((ConversationID) o).uuid);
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
