// Stand-in for the MiviVia SDK: one body part of hyper content, named by a URI, holding a root chunk.
package io.miviVia.content;

import io.miviVia.json.JSONObject;

public class BodyPart {
    public final String uri;
    private final RootChunk rootChunk;

    public BodyPart(String uri, RootChunk rootChunk) {
        this.uri = uri;
        this.rootChunk = rootChunk;
    }

    public RootChunk getRootChunk() {
        return rootChunk;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("uri", uri);
        if (rootChunk != null) {
            json.put("rootChunk", rootChunk.toJSON());
        }
        return json;
    }

    public static BodyPart fromJSON(JSONObject json) {
        return new BodyPart(json.getString("uri"),
                json.has("rootChunk") ? RootChunk.fromJSON(json.getJSONObject("rootChunk")) : null);
    }
}
