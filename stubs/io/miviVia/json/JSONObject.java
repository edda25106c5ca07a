// Stand-in for the MiviVia SDK: JSON object over org.json, with covariant getters and Base64 byte arrays.
package io.miviVia.json;

import java.util.Base64;

public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        super(source);
    }

    /** Shallow copy of an org.json object. */
    public JSONObject(org.json.JSONObject other) {
        super();
        for (String key : other.keySet()) {
            super.put(key, other.opt(key));
        }
    }

    /** The nested object as this class; it replaces the stored one, so changes to it are kept. */
    @Override
    public JSONObject getJSONObject(String key) {
        org.json.JSONObject value = super.getJSONObject(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        JSONObject result = new JSONObject(value);
        super.put(key, result);
        return result;
    }

    @Override
    public JSONArray getJSONArray(String key) {
        org.json.JSONArray value = super.getJSONArray(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        JSONArray result = new JSONArray(value);
        super.put(key, result);
        return result;
    }

    @Override
    public JSONObject optJSONObject(String key) {
        return has(key) && super.opt(key) instanceof org.json.JSONObject ? getJSONObject(key) : null;
    }

    @Override
    public JSONArray optJSONArray(String key) {
        return has(key) && super.opt(key) instanceof org.json.JSONArray ? getJSONArray(key) : null;
    }

    /** Stores the bytes as Base64 text. */
    public JSONObject put(String key, byte[] value) {
        super.put(key, Base64.getEncoder().encodeToString(value));
        return this;
    }

    /** Reads bytes stored by {@link #put(String, byte[])}. */
    public byte[] getByteArray(String key) {
        return Base64.getDecoder().decode(getString(key));
    }
}
