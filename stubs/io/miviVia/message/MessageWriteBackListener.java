// Stand-in for the MiviVia SDK: progress of staging (saving) messages before they are sent.
package io.miviVia.message;

import io.miviVia.common.ChangeType;

@FunctionalInterface
public interface MessageWriteBackListener {
    /** changeType is add when a message is queued and saved when it was staged; queueDepth is what is left. */
    void messageWriteBack(MessageID messageID, ChangeType changeType, long queueDepth);
}
