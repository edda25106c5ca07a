// Stand-in for the MiviVia SDK: the FederationID value, a UUID.
package io.miviVia.endpoint;

import io.miviVia.common.UUIDValue;

import java.util.UUID;

public final class FederationID extends UUIDValue {
    public FederationID(UUID uuid) {
        super(uuid);
    }

    /** A new, random ID. */
    public static FederationID random() {
        return new FederationID(UUID.randomUUID());
    }

    public static FederationID fromString(String text) {
        return new FederationID(parse(text, "FederationID"));
    }
}
