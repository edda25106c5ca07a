// Stand-in for the MiviVia SDK: the answer to a request such as ping (ack with payload, or nak).
package io.miviVia.networking;

public interface ReplyHandler {
    void ack(Payload payload);

    void nak();
}
