// Stand-in for the MiviVia SDK: the MessageID value, a UUID.
package io.miviVia.message;

import io.miviVia.common.UUIDValue;

import java.util.UUID;

public final class MessageID extends UUIDValue {
    public MessageID(UUID uuid) {
        super(uuid);
    }

    /** A new, random ID. */
    public static MessageID random() {
        return new MessageID(UUID.randomUUID());
    }

    public static MessageID fromString(String text) {
        return new MessageID(parse(text, "MessageID"));
    }
}
