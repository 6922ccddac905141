/*
 * Declares assigning conversations for a callback id, yielding a String result.
 */
package com.welterex.tsa.service;

import reactor.core.publisher.Mono;

public interface RoundRobinAssignmentService {

    Mono<String> assignConversations(String callbackId);
}
