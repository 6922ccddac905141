/*
 * Declares message operations: forwarding a message event to an API, turning a request into a
 * response event for a callback and source, and sending a private not-found-team message into a
 * conversation.
 */
package com.welterex.tsa.service;

import com.welterex.tsa.data.RequestMessageModel;
import com.welterex.tsa.events.MessageEvent;
import com.welterex.tsa.events.ResponseMessageEvent;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface MessageService {

    Mono<ResponseEntity<String>> sendMessagesToAPI(MessageEvent messageEvent);

    Mono<ResponseMessageEvent> processRequestToSendMessage(RequestMessageModel requestMessageModel, String callbackId, String source);

    Mono<Void> sendPrivateNotFoundTeamMessage(final String inboxId, final String conversationId);
}
