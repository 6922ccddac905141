/*
 * Declares two outbound calls, sending a message to a given URL and closing a conversation per
 * account, each completing with a ResponseEntity.
 */
package com.welterex.client.external.service;

import com.welterex.tsa.data.RequestMessageModel;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface SendMessagesToApiService {
    Mono<ResponseEntity<String>> sendMessageToWebhook(RequestMessageModel conversationModel, String API_URL);
    Mono<ResponseEntity<String>> closeConversation(String identifier, String accountId);
}
