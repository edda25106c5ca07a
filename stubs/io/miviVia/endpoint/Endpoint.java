// Stand-in for the MiviVia SDK: an endpoint (IDs, name, e-mail, types, API version, locale, public tags).
package io.miviVia.endpoint;

import io.miviVia.MiviVia;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.subscription.ApplicationType;
import io.miviVia.tag.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Endpoint {
    private final EndpointID endpointID;
    private final FederationID federationID;
    private final String endpointName;
    private final SignedEmailAddress signedEmailAddress;
    private final EndpointType endpointType;
    private final DeviceType deviceType;
    private final ApplicationType applicationType;
    private final String apiVersion;
    private final Locale locale;
    private final List<Tag> publicTags;

    public Endpoint(EndpointID endpointID, FederationID federationID, String endpointName,
                    SignedEmailAddress signedEmailAddress, EndpointType endpointType, DeviceType deviceType,
                    ApplicationType applicationType, String apiVersion, Locale locale, List<Tag> publicTags) {
        this.endpointID = endpointID;
        this.federationID = federationID;
        this.endpointName = endpointName;
        this.signedEmailAddress = signedEmailAddress;
        this.endpointType = endpointType;
        this.deviceType = deviceType;
        this.applicationType = applicationType;
        this.apiVersion = apiVersion;
        this.locale = locale;
        this.publicTags = Collections.unmodifiableList(new ArrayList<>(publicTags));
    }

    public EndpointID getEndpointID() {
        return endpointID;
    }

    public FederationID getFederationID() {
        return federationID;
    }

    public String getEndpointName() {
        return endpointName;
    }

    /** Null for a thing, which has no user. */
    public SignedEmailAddress getSignedEmailAddress() {
        return signedEmailAddress;
    }

    public EndpointType getEndpointType() {
        return endpointType;
    }

    public boolean isThing() {
        return endpointType == EndpointType.thing;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public Locale getLocale() {
        return locale;
    }

    public List<Tag> getPublicTags() {
        return publicTags;
    }

    /** Whether the e-mail address's signature checks with this installation's key. */
    public boolean isEmailValid() {
        return signedEmailAddress != null && MiviVia.getInstance().isEmailValid(signedEmailAddress);
    }

    public String whoAreYou() {
        return "I am " + endpointName + " (" + endpointType + ", " + deviceType + ")"
                + (signedEmailAddress != null ? " <" + signedEmailAddress.emailAddress + ">" : "")
                + ", endpointID " + endpointID + ", federationID " + federationID;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("endpointID", endpointID.toString());
        json.put("federationID", federationID.toString());
        json.put("endpointName", endpointName);
        if (signedEmailAddress != null) {
            json.put("signedEmailAddress", signedEmailAddress.toJSON());
        }
        json.put("endpointType", endpointType.name());
        if (deviceType != null) {
            json.put("deviceType", deviceType.name());
        }
        if (applicationType != null) {
            json.put("applicationType", applicationType.name());
        }
        json.put("apiVersion", apiVersion);
        json.put("locale", locale.toLanguageTag());
        JSONArray tags = new JSONArray();
        publicTags.forEach(tag -> tags.put(tag.toJSON()));
        json.put("publicTags", tags);
        return json;
    }

    public static Endpoint fromJSON(JSONObject json) {
        List<Tag> tags = new ArrayList<>();
        JSONArray array = json.optJSONArray("publicTags");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                tags.add(Tag.fromJSON(array.getJSONObject(i)));
            }
        }
        return new Endpoint(EndpointID.fromString(json.getString("endpointID")),
                FederationID.fromString(json.getString("federationID")),
                json.optString("endpointName", ""),
                json.has("signedEmailAddress") ? SignedEmailAddress.fromJSON(json.getJSONObject("signedEmailAddress")) : null,
                EndpointType.valueOf(json.getString("endpointType")),
                json.has("deviceType") ? DeviceType.valueOf(json.getString("deviceType")) : null,
                json.has("applicationType") ? ApplicationType.valueOf(json.getString("applicationType")) : null,
                json.optString("apiVersion", ""),
                Locale.forLanguageTag(json.optString("locale", "und")),
                tags);
    }

    @Override
    public String toString() {
        return endpointName + " [" + endpointID + "]";
    }
}
