// Stand-in for the MiviVia SDK: how far sending a star drop's file to one federation has come.
package io.miviVia.message;

import io.miviVia.content.RootChunk;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;

public class SendStatus {
    public final ConversationID conversationID;
    public final FederationID federationID;
    public final RootChunk rootChunk;
    public final long whenCreated = System.currentTimeMillis();
    public volatile long bytesSent;
    public volatile long chunksSent;
    public volatile TransferStatus status = TransferStatus.queued;
    public volatile boolean destroyed;

    public SendStatus(ConversationID conversationID, FederationID federationID, RootChunk rootChunk) {
        this.conversationID = conversationID;
        this.federationID = federationID;
        this.rootChunk = rootChunk;
    }

    /** Stops reporting and forgets this status. */
    public void destroy() {
        destroyed = true;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("conversationID", conversationID.toString());
        json.put("federationID", String.valueOf(federationID));
        json.put("rootChunkID", rootChunk.rootChunkID.toString());
        json.put("fileName", rootChunk.fileName);
        json.put("fileSize", rootChunk.fileSize);
        json.put("bytesSent", bytesSent);
        json.put("chunksSent", chunksSent);
        json.put("status", status.name());
        json.put("whenCreated", whenCreated);
        json.put("destroyed", destroyed);
        return json;
    }
}
