/*
 * Declares the conversation operations of the service layer. These cover recording conversations
 * from events, looking one up by identifier, opening new ones, checking whether one is still
 * current, and changing status and notified tags. Other methods list conversations to close,
 * resolve or tag, and read callback URLs, identifiers, the last assignee and unassigned
 * conversations. Most methods take an account id as a String, and every result is a Reactor Mono
 * or Flux.
 */
package com.welterex.tsa.service;

import com.welterex.client.tsa.conversation.models.ConversationsNotAssigned.ConversationPayload;
import com.welterex.tsa.data.conversation.Conversation;
import com.welterex.tsa.entity.TConversation;
import com.welterex.tsa.events.ConversationEvent;
import com.welterex.tsa.models.conversation.CreateConversationModel;

import java.time.LocalDateTime;
import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface ConversationService {

    /* *********************************************************************** */
    /*                    Registro de Conversaciones                           */
    /* *********************************************************************** */
    Mono<TConversation> saveOrUpdateConversation(ConversationEvent conversationEvent, String event);
    Mono<TConversation> findConversationByIdentifier(String identifier, String accountId);
    Mono<Conversation> openNewConversation(CreateConversationModel createConversationModel, String accountId);

    Mono<String> validateIfConversationIsVigent(Long idConversation, String accountId);
    Flux<TConversation> findAllConversationsToClose();
    Mono<Integer> updateConversationStatus(Long idConversation, String status, String accountId);
    Mono<String> findIdentifierByidConversationAndAccountId(Long idConversation, String accountId);
    /**
     * Unlike the other conversation lookups here, this one takes the conversation id as a String
     * rather than a Long.
     */
    Mono<String> findCallbackUrlFromConversationIdAndAccountId(String idConversation, String accountId);
    /**
     * The account id is passed as a String, while the contact and team ids are Long.
     */
    Mono<Long> getLastAssignedIdFromConversationByContactIdAndTeamId(String accountId, Long contactId, Long teamId);
    Flux<TConversation> findAllConversationsNotClosedToSetTagsOnTsa();
    Flux<TConversation> findAllConversationsUnrepliedToResolve(LocalDateTime unrepliedIn);
    Mono<Integer> updateConversationNotifiedTags(Long id);
    Mono<List<ConversationPayload>> getConversationsNotAssigned(String accountId);
    Mono<String> closeConversation(String identifier, String accountId);
}
