/*
 * Declares the asynchronous conversation operations of the TSA client, from creating a
 * conversation through status, priority, labels, listing unassigned ones and assignment. Every
 * method takes the account id and answers with a Reactor Mono.
 */
package com.welterex.client.tsa.conversation.service.TsaConversationApiService;

import com.welterex.client.tsa.conversation.models.AssignConversationDTO;
import com.welterex.client.tsa.conversation.models.ConversationsNotAssigned.ConversationDataNotAssigned;
import com.welterex.tsa.data.conversation.Conversation;
import com.welterex.tsa.models.conversation.CreateConversationModel;

import java.util.List;

import reactor.core.publisher.Mono;

public interface TsaConversationApiService {
    public Mono<Conversation> createNewConversationTSA(CreateConversationModel data, String accountId);

    public Mono<String> toggleStatusConversation(Long conversation_id, String target_status, String accountId);

    public Mono<String> addLabelsToConversation(Long conversationId, List<String> labels, String accountId);

    public Mono<String> togglePriorityConversation(Long conversationId, String firstPriority, String accountId);

    public Mono<ConversationDataNotAssigned> getListConversationsNotAssigned(String accountId);

    /**
     * Here the account id comes before the payload, unlike the other methods, where it is the last
     * argument.
     */
    public Mono<String> assignConversation(Long conversationId, String accountId, AssignConversationDTO assignConversationDTO);
}
