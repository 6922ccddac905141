/*
 * Contract for message handlers, each identified by a type string, that turn a MessageRequestDTO
 * into a Mono of CallbackTsaMessage.
 */
package com.welterex.strategy.messagestsa;

import com.welterex.tsa.DTO.MessageRequestDTO;
import com.welterex.tsa.data.conversation.messages.CallbackTsaMessage;

import reactor.core.publisher.Mono;

public interface MessageTsaStrategy {

    String getType();

    Mono<CallbackTsaMessage> handle(MessageRequestDTO request);

}
