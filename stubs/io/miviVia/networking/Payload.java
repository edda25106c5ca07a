// Stand-in for the MiviVia SDK: the payload that a ping's answer carries back.
package io.miviVia.networking;

public class Payload {
    public final String text;

    public Payload(String text) {
        this.text = text;
    }
}
