/*
 * Exposes GET /agent/list, which passes the accountId query parameter straight to
 * TsaConversationApiService and returns its conversations-not-assigned result as the response
 * body.
 */
package com.welterex.controller;

import com.welterex.client.tsa.conversation.models.ConversationsNotAssigned.ConversationDataNotAssigned;
import com.welterex.client.tsa.conversation.service.TsaConversationApiService.TsaConversationApiService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/agent")
public class TestController {

    private final TsaConversationApiService tsaConversationApiService;

    /**
     * accountId is a required request parameter, so a request without it fails before the service
     * is called.
     */
    @GetMapping("/list")
    public Mono<ConversationDataNotAssigned> getListAgents(@RequestParam String accountId) {
        return tsaConversationApiService.getListConversationsNotAssigned(accountId);
    }


    public TestController(final TsaConversationApiService tsaConversationApiService) {
        this.tsaConversationApiService = tsaConversationApiService;
    }
}
