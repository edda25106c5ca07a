// Stand-in for the MiviVia SDK: a forwarding entry; only its connection states are used.
package io.miviVia.networking;

public final class FibEntry {
    public enum ConnectionState {
        connected, disconnected
    }

    private FibEntry() {
    }
}
