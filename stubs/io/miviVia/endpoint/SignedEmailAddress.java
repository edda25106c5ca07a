// Stand-in for the MiviVia SDK: an e-mail address with the time stamp and signature of its validation.
package io.miviVia.endpoint;

import io.miviVia.json.JSONObject;

public class SignedEmailAddress {
    public final String emailAddress;
    public final long timeStamp;
    /** Base64 HMAC-SHA256 of the address and time stamp. */
    public final String signature;

    public SignedEmailAddress(String emailAddress, long timeStamp, String signature) {
        this.emailAddress = emailAddress;
        this.timeStamp = timeStamp;
        this.signature = signature;
    }

    /** Keys: emailAddress, timeStamp, signature. */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("emailAddress", emailAddress);
        json.put("timeStamp", timeStamp);
        json.put("signature", signature);
        return json;
    }

    /** Missing keys throw org.json.JSONException. */
    public static SignedEmailAddress fromJSON(JSONObject json) {
        return new SignedEmailAddress(json.getString("emailAddress"), json.getLong("timeStamp"),
                json.getString("signature"));
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
