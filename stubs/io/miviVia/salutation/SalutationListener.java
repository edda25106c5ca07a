// Stand-in for the MiviVia SDK: requests from other endpoints (relationships, introductions); the stand-in raises none.
package io.miviVia.salutation;

import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.networking.TransactionID;

import java.util.List;

public interface SalutationListener {
    void receiveSignet(String phoneNumber, String endpointName, Signet signet);

    void requestRelationship(Endpoint endpoint, ConversationID conversationID, TransactionID transactionID);

    void requestToJoinFederation(Endpoint endpoint, TransactionID transactionID);

    void requestIntroduction(Endpoint requester, List<Endpoint> endpoints, List<FederationID> federationIDs);
}
