// Stand-in for the MiviVia SDK: progress of cutting a file into chunks for a star drop.
package io.miviVia.content;

public interface ChunkCreationListener {
    void chunkCreated(String fileName, RootChunkID rootChunkID, long chunkNumber, long offset, long size);

    void chunkCreationComplete(RootChunkID rootChunkID, long totalNumberOfChunks);

    void chunkCreationFailed(RootChunkID rootChunkID);

    void updateFailed(UpdateFailureReason updateFailureReason);
}
