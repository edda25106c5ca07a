// Stand-in for the MiviVia SDK: progress of star drop transfers, on the sending and receiving side.
package io.miviVia.message;

import io.miviVia.content.RootChunk;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;

public interface TransferChangeListener {
    void transferUpdate(ConversationID conversationID, MessageID messageID, RootChunk rootChunk,
                        FederationID federationID, long totalTransferred, long totalBytesTransferred,
                        long totalFilesTransferred);

    void transferComplete(ConversationID conversationID, MessageID messageID, RootChunk rootChunk,
                          TransferTarget transferTarget, byte[] byteArray, String fileName,
                          long totalFilesTransferred);

    void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk);

    void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk,
                       FederationID federationID);

    default void transferStatusChanged(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk,
                                       TransferStatus status) {
    }
}
