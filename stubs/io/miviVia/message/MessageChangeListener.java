// Stand-in for the MiviVia SDK: events about messages (RTS data and controls arriving).
package io.miviVia.message;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;

public interface MessageChangeListener {
    void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget);

    void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget);
}
