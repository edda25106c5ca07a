// Stand-in for the MiviVia SDK: the ConversationID value, a UUID.
package io.miviVia.conversation;

import io.miviVia.common.UUIDValue;

import java.util.UUID;

public final class ConversationID extends UUIDValue {
    public ConversationID(UUID uuid) {
        super(uuid);
    }

    /** A new, random ID. */
    public static ConversationID random() {
        return new ConversationID(UUID.randomUUID());
    }

    public static ConversationID fromString(String text) {
        return new ConversationID(parse(text, "ConversationID"));
    }
}
