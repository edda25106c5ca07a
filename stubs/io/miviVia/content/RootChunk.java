// Stand-in for the MiviVia SDK: the root chunk of a file in a star drop (ID, file name, size, chunk sizes).
package io.miviVia.content;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RootChunk {
    public final RootChunkID rootChunkID;
    public final String fileName;
    public final long fileSize;
    /** The size of each chunk, in order. */
    public final List<Long> chunkContainers;

    public RootChunk(RootChunkID rootChunkID, String fileName, long fileSize, List<Long> chunkSizes) {
        this.rootChunkID = rootChunkID;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.chunkContainers = Collections.unmodifiableList(new ArrayList<>(chunkSizes));
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("rootChunkID", rootChunkID.toString());
        json.put("fileName", fileName);
        json.put("fileSize", fileSize);
        JSONArray sizes = new JSONArray();
        chunkContainers.forEach(sizes::put);
        json.put("chunks", sizes);
        return json;
    }

    public static RootChunk fromJSON(JSONObject json) {
        List<Long> sizes = new ArrayList<>();
        JSONArray array = json.getJSONArray("chunks");
        for (int i = 0; i < array.length(); i++) {
            sizes.add(array.getLong(i));
        }
        return new RootChunk(RootChunkID.fromString(json.getString("rootChunkID")),
                json.getString("fileName"), json.getLong("fileSize"), sizes);
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
