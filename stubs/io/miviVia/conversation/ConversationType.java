// Stand-in for the MiviVia SDK: the kinds of conversation.
package io.miviVia.conversation;

public enum ConversationType {
    messaging, starDrop
}
