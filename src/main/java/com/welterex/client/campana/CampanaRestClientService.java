/*
 * Asynchronous lookup of a user name by conversation id and channel.
 */
package com.welterex.client.campana;

import reactor.core.publisher.Mono;

public interface CampanaRestClientService {
    Mono<String> getUserNameByConversationIdAndCanal(String conversationId, String canal);
}
