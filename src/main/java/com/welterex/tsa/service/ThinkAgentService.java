/*
 * Declares handling of incoming webhook payloads, either untyped or as a message event, each
 * answered with an HTTP response.
 */
package com.welterex.tsa.service;

import com.welterex.tsa.events.MessageEvent;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface ThinkAgentService {

    Mono<ResponseEntity<String>> processWebhookFromTAS(Object payload);

    Mono<ResponseEntity<String>> processMessageFromWebhook(MessageEvent payload);

}
