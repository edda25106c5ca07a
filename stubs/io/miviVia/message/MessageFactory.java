// Stand-in for the MiviVia SDK: looks up a message by its ID.
package io.miviVia.message;

import io.miviVia.MiviVia;

public final class MessageFactory {

    private MessageFactory() {
    }

    /** The message if it is known here, otherwise null. */
    public static Message getMessage(MessageID messageID) {
        return MiviVia.getInstance().getMessage(messageID);
    }
}
