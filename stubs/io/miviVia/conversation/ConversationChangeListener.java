// Stand-in for the MiviVia SDK: events about conversations (invites, joins, deletions).
package io.miviVia.conversation;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.message.Message;
import io.miviVia.message.MessageID;

import java.util.List;

public interface ConversationChangeListener {
    void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget,
                             List<MessageID> messageIDs);

    void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages,
                             List<MessageID> messageIDs);

    void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages,
                               List<MessageID> messageIDs);
}
