// Stand-in for the MiviVia SDK: the EndpointID value, a UUID.
package io.miviVia.endpoint;

import io.miviVia.common.UUIDValue;

import java.util.UUID;

public final class EndpointID extends UUIDValue {
    public EndpointID(UUID uuid) {
        super(uuid);
    }

    /** A new, random ID. */
    public static EndpointID random() {
        return new EndpointID(UUID.randomUUID());
    }

    public static EndpointID fromString(String text) {
        return new EndpointID(parse(text, "EndpointID"));
    }
}
