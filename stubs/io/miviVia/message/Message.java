// Stand-in for the MiviVia SDK: a message of a conversation; here RTS data (characters) or an RTS control.
package io.miviVia.message;

import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.RTSControl;
import io.miviVia.conversation.RTSControlCommand;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;

public class Message {
    private final MessageID messageID;
    private final ConversationID conversationID;
    private final FederationID ownerFederationID;
    private final char[] rtsData;
    private final RTSControl rtsControl;

    private Message(MessageID messageID, ConversationID conversationID, FederationID ownerFederationID,
                    char[] rtsData, RTSControl rtsControl) {
        this.messageID = messageID;
        this.conversationID = conversationID;
        this.ownerFederationID = ownerFederationID;
        this.rtsData = rtsData;
        this.rtsControl = rtsControl;
    }

    public static Message rtsData(ConversationID conversationID, FederationID owner, char[] data) {
        return new Message(MessageID.random(), conversationID, owner, data.clone(), null);
    }

    public static Message rtsControl(ConversationID conversationID, FederationID owner, RTSControl control) {
        return new Message(MessageID.random(), conversationID, owner, null, control);
    }

    public ConversationID getConversationID() {
        return conversationID;
    }

    public boolean isOwner(FederationID federationID) {
        return ownerFederationID != null && ownerFederationID.equals(federationID);
    }

    public boolean isRTSData() {
        return rtsData != null;
    }

    public boolean isRTSControl() {
        return rtsControl != null;
    }

    /** Null when this is not RTS data. */
    public char[] extractRTSDataAsCharArray() {
        return rtsData == null ? null : rtsData.clone();
    }

    /** Null when this is not an RTS control. */
    public RTSControl extractRTSControl() {
        return rtsControl;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("messageID", messageID.toString());
        json.put("conversationID", conversationID.toString());
        json.put("owner", String.valueOf(ownerFederationID));
        if (rtsData != null) {
            json.put("data", new String(rtsData));
        }
        if (rtsControl != null) {
            json.put("control", rtsControl.rtsControlCommand.name());
            if (rtsControl.auxiliaryData != null) {
                json.put("auxiliaryData", rtsControl.auxiliaryData);
            }
        }
        return json;
    }

    public static Message fromJSON(JSONObject json) {
        RTSControl control = null;
        if (json.has("control")) {
            control = new RTSControl(RTSControlCommand.valueOf(json.getString("control")),
                    json.has("auxiliaryData") ? json.getByteArray("auxiliaryData") : null);
        }
        return new Message(MessageID.fromString(json.getString("messageID")),
                ConversationID.fromString(json.getString("conversationID")),
                FederationID.fromString(json.getString("owner")),
                json.has("data") ? json.getString("data").toCharArray() : null, control);
    }

    @Override
    public String toString() {
        return "Message[" + messageID + ", conversation " + conversationID
                + (isRTSData() ? ", " + rtsData.length + " chars" : "")
                + (isRTSControl() ? ", " + rtsControl : "") + "]";
    }
}
