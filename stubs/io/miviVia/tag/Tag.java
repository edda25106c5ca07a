// Stand-in for the MiviVia SDK: a public tag of an endpoint (star tags carry shell attributes).
package io.miviVia.tag;

import io.miviVia.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Tag {
    public final TagID tagID;
    public final String tagName;
    /** Attribute name to value text; empty when there are none. */
    public final Map<String, String> attributes;
    private final boolean starTag;

    public Tag(TagID tagID, String tagName, boolean starTag, Map<String, String> attributes) {
        this.tagID = tagID;
        this.tagName = tagName;
        this.starTag = starTag;
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    public boolean isStarTag() {
        return starTag;
    }

    /** Keys: tagID, tagName, starTag, attributes (an object of string values). */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("tagID", tagID.toString());
        json.put("tagName", tagName);
        json.put("starTag", starTag);
        JSONObject map = new JSONObject();
        attributes.forEach(map::put);
        json.put("attributes", map);
        return json;
    }

    /**
     * Reads toJSON's keys. A missing tagID is derived from the tag name (so it stays the same on
     * every read); other missing keys get their defaults.
     */
    public static Tag fromJSON(JSONObject json) {
        Map<String, String> attributes = new LinkedHashMap<>();
        JSONObject map = json.optJSONObject("attributes");
        if (map != null) {
            for (String key : map.keySet()) {
                Object value = map.get(key);
                attributes.put(key, value instanceof String ? (String) value : value.toString());
            }
        }
        String tagName = json.optString("tagName", "");
        TagID tagID = json.has("tagID") ? TagID.fromString(json.getString("tagID"))
                : new TagID(UUID.nameUUIDFromBytes(("tag:" + tagName).getBytes(StandardCharsets.UTF_8)));
        return new Tag(tagID, tagName, json.optBoolean("starTag", false), attributes);
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
