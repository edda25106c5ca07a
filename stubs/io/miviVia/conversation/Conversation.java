// Stand-in for the MiviVia SDK: a conversation (ID, type, owner federation, subscribers, content).
package io.miviVia.conversation;

import io.miviVia.content.HyperContent;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Conversation {
    private final ConversationID conversationID;
    private final ConversationType conversationType;
    private final FederationID ownerFederationID;
    private final HyperContent hyperContent;
    private final List<FederationID> subscribers = new CopyOnWriteArrayList<>();
    private final List<MessageID> rootMessageReferences = new CopyOnWriteArrayList<>();

    public Conversation(ConversationID conversationID, ConversationType conversationType,
                        FederationID ownerFederationID, HyperContent hyperContent) {
        this.conversationID = conversationID;
        this.conversationType = conversationType;
        this.ownerFederationID = ownerFederationID;
        this.hyperContent = hyperContent;
    }

    public ConversationID getConversationID() {
        return conversationID;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public FederationID getOwnerFederationID() {
        return ownerFederationID;
    }

    public boolean isOwner(FederationID federationID) {
        return ownerFederationID != null && ownerFederationID.equals(federationID);
    }

    public boolean isStarDrop() {
        return conversationType == ConversationType.starDrop;
    }

    /** Null when the conversation has no content. */
    public HyperContent getHyperContent() {
        return hyperContent;
    }

    /** The federations that joined, the owner not included. */
    public List<FederationID> getSubscribers() {
        return new ArrayList<>(subscribers);
    }

    public void addSubscriber(FederationID federationID) {
        if (!subscribers.contains(federationID)) {
            subscribers.add(federationID);
        }
    }

    public List<MessageID> getRootMessageReferences() {
        return new ArrayList<>(rootMessageReferences);
    }

    public void addRootMessageReference(MessageID messageID) {
        rootMessageReferences.add(messageID);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("conversationID", conversationID.toString());
        json.put("type", conversationType.name());
        json.put("owner", String.valueOf(ownerFederationID));
        JSONArray array = new JSONArray();
        subscribers.forEach(f -> array.put(f.toString()));
        json.put("subscribers", array);
        if (hyperContent != null) {
            json.put("hyperContent", hyperContent.toJSON());
        }
        return json;
    }

    /** Rebuilds a conversation sent over the link (subscribers included, messages not). */
    public static Conversation fromJSON(JSONObject json) {
        Conversation conversation = new Conversation(
                ConversationID.fromString(json.getString("conversationID")),
                ConversationType.valueOf(json.getString("type")),
                FederationID.fromString(json.getString("owner")),
                json.has("hyperContent") ? HyperContent.fromJSON(json.getJSONObject("hyperContent")) : null);
        JSONArray array = json.optJSONArray("subscribers");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                conversation.addSubscriber(FederationID.fromString(array.getString(i)));
            }
        }
        return conversation;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
