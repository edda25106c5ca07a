// Stand-in for the MiviVia SDK: what the ID values share, a UUID compared by class and value.
package io.miviVia.common;

import java.util.Objects;
import java.util.UUID;

public abstract class UUIDValue {
    private final UUID uuid;

    protected UUIDValue(UUID uuid) {
        this.uuid = Objects.requireNonNull(uuid);
    }

    /** Parses the UUID text; a null or malformed text throws IllegalArgumentException. */
    protected static UUID parse(String text, String what) {
        if (text == null) throw new IllegalArgumentException(what + " is null");
        return UUID.fromString(text.trim());
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && uuid.equals(((UUIDValue) o).uuid);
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
