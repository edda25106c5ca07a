// Stand-in for the MiviVia SDK: the TransactionID value, a UUID.
package io.miviVia.networking;

import io.miviVia.common.UUIDValue;

import java.util.UUID;

public final class TransactionID extends UUIDValue {
    public TransactionID(UUID uuid) {
        super(uuid);
    }

    /** A new, random ID. */
    public static TransactionID random() {
        return new TransactionID(UUID.randomUUID());
    }

    public static TransactionID fromString(String text) {
        return new TransactionID(parse(text, "TransactionID"));
    }
}
