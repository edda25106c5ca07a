// Stand-in for the MiviVia SDK: one event in an endpoint's link history (what and when).
package io.miviVia.networking;

import java.time.Instant;

public final class FibEntryEvent {
    public final String description;
    public final long whenHappened;

    public FibEntryEvent(String description) {
        this.description = description;
        this.whenHappened = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return Instant.ofEpochMilli(whenHappened) + " " + description;
    }
}
