// Stand-in for the MiviVia SDK: fetches the chunks of a star drop's root chunk into a file.
package io.miviVia.message;

import io.miviVia.content.RootChunk;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TransferAgent {
    public enum Hint {
        normal, lowPriority
    }

    public final ConversationID conversationID;
    public final MessageID rootMessageID;
    public final RootChunk rootChunk;
    public final TransferTarget transferTarget;
    public final FederationID sourceFederationID;
    public final String fileName;
    public final boolean overwrite;
    public final Hint hint;
    /** Chunk numbers requested and not yet received. */
    public final Queue<Long> pipeline = new ConcurrentLinkedQueue<>();
    public volatile boolean destroyed;
    public volatile long whenLastRequested;
    public volatile long whenLastTransferred;
    public volatile long totalBytesTransferred;
    public volatile long chunksToFetch;
    public volatile long chunksComplete;
    private final long whenCreated = System.currentTimeMillis();

    public TransferAgent(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk,
                         TransferTarget transferTarget, FederationID sourceFederationID, String fileName,
                         boolean overwrite, boolean lowPriority) {
        this.conversationID = conversationID;
        this.rootMessageID = rootMessageID;
        this.rootChunk = rootChunk;
        this.transferTarget = transferTarget;
        this.sourceFederationID = sourceFederationID;
        this.fileName = fileName;
        this.overwrite = overwrite;
        this.hint = lowPriority ? Hint.lowPriority : Hint.normal;
        this.chunksToFetch = rootChunk.chunkContainers.size();
    }

    public long getWhenCreated() {
        return whenCreated;
    }

    public long getWhenLastTransferred() {
        return whenLastTransferred;
    }

    public long getNumberOfChunksTransferred() {
        return chunksComplete;
    }

    public long getRemainingBytesToTransfer() {
        return Math.max(0, rootChunk.fileSize - totalBytesTransferred);
    }

    /** Stops the agent; the stand-in forgets it. */
    public void destroy() {
        destroyed = true;
        pipeline.clear();
    }
}
