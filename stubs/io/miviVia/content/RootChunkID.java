// Stand-in for the MiviVia SDK: the RootChunkID value, a UUID.
package io.miviVia.content;

import io.miviVia.common.UUIDValue;

import java.util.UUID;

public final class RootChunkID extends UUIDValue {
    public RootChunkID(UUID uuid) {
        super(uuid);
    }

    /** A new, random ID. */
    public static RootChunkID random() {
        return new RootChunkID(UUID.randomUUID());
    }

    public static RootChunkID fromString(String text) {
        return new RootChunkID(parse(text, "RootChunkID"));
    }
}
