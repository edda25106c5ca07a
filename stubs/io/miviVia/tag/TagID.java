// Stand-in for the MiviVia SDK: the TagID value, a UUID.
package io.miviVia.tag;

import io.miviVia.common.UUIDValue;

import java.util.UUID;

public final class TagID extends UUIDValue {
    public TagID(UUID uuid) {
        super(uuid);
    }

    /** A new, random ID. */
    public static TagID random() {
        return new TagID(UUID.randomUUID());
    }

    public static TagID fromString(String text) {
        return new TagID(parse(text, "TagID"));
    }
}
