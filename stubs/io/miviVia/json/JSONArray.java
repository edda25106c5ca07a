// Stand-in for the MiviVia SDK: JSON array over org.json, with a covariant getJSONObject.
package io.miviVia.json;

public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    public JSONArray(String source) {
        super(source);
    }

    /** Shallow copy of an org.json array. */
    public JSONArray(org.json.JSONArray other) {
        super();
        for (int i = 0; i < other.length(); i++) {
            super.put(other.opt(i));
        }
    }

    /** The nested object as this package's class; it replaces the stored one, so changes are kept. */
    @Override
    public JSONObject getJSONObject(int index) {
        org.json.JSONObject value = super.getJSONObject(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        JSONObject result = new JSONObject(value);
        super.put(index, result);
        return result;
    }
}
