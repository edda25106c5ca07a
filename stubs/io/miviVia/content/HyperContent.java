// Stand-in for the MiviVia SDK: the content of a conversation, a list of body parts.
package io.miviVia.content;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HyperContent {
    private final List<BodyPart> bodyParts = new CopyOnWriteArrayList<>();

    public HyperContent(List<BodyPart> bodyParts) {
        this.bodyParts.addAll(bodyParts);
    }

    /** The first body part with that URI, or null. */
    public BodyPart getBodyPartByURI(String uri) {
        for (BodyPart bodyPart : bodyParts) {
            if (bodyPart.uri.equals(uri)) {
                return bodyPart;
            }
        }
        return null;
    }

    public JSONObject toJSON() {
        JSONArray array = new JSONArray();
        bodyParts.forEach(bodyPart -> array.put(bodyPart.toJSON()));
        JSONObject json = new JSONObject();
        json.put("bodyParts", array);
        return json;
    }

    public static HyperContent fromJSON(JSONObject json) {
        JSONArray array = json.getJSONArray("bodyParts");
        List<BodyPart> parts = new CopyOnWriteArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            parts.add(BodyPart.fromJSON(array.getJSONObject(i)));
        }
        return new HyperContent(parts);
    }
}
