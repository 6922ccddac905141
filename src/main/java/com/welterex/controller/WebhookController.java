/*
 * Receives webhook calls under /webhook/tsa and routes them to MessageService or
 * ThinkAgentService. Both sendMessage endpoints validate the body and pass it to
 * processRequestToSendMessage; they differ only in whether a source path segment is given and in
 * what they return. The root endpoint and /test/messages forward to ThinkAgentService, which
 * builds the whole response, while the remaining endpoints just log the body and reply.
 */
package com.welterex.controller;

import com.welterex.tsa.data.RequestMessageModel;
import com.welterex.tsa.events.MessageEvent;
import com.welterex.tsa.events.ResponseMessageEvent;
import com.welterex.tsa.service.MessageService;
import com.welterex.tsa.service.ThinkAgentService;

import jakarta.validation.Valid;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/webhook/tsa")
public class WebhookController {

    private static final Logger log = LoggerFactory.getLogger(WebhookController.class);

    private final ThinkAgentService thinkAgentService;
    private final MessageService messageService;


    @PostMapping("/sendMessage/{callbackid}/source/{source}")
    public Mono<ResponseEntity<ResponseMessageEvent>> callbackSendMessageTSA(@PathVariable String callbackid, @PathVariable String source, @RequestBody @Valid RequestMessageModel request) {
        log.info("WEBHOOK MESSAGES {} {}", callbackid, request);
        Map<String, Object> response = new HashMap<>();
        response.put("status", "ok");
        // The ResponseMessageEvent the service emits becomes the 200 body. If the service
        // completes empty, flatMap never runs and no entity is produced.
        return messageService
                .processRequestToSendMessage(request, callbackid, source)
                .flatMap(responseMessageEvent -> {
                    log.info("Response Message Event: {}", responseMessageEvent);
                    return Mono.just(ResponseEntity.ok(responseMessageEvent));
                });
    }


    @PostMapping("/sendMessage/{callbackid}")
    public Mono<ResponseEntity<String>> callbackSendMessageTSAFromMotopower(@PathVariable  String callbackid, @RequestBody @Valid RequestMessageModel request) {
        log.info("WEBHOOK MESSAGES {} {}", callbackid, request);
        Map<String, Object> response = new HashMap<>();
        response.put("status", "ok");
        // source is passed as null because this route has no source segment. The service output is
        // ignored, and on completion the body is the map's toString, which for this single entry
        // is {status=ok}.
        return messageService
                .processRequestToSendMessage(request, callbackid, null)
                .then(Mono.just(ResponseEntity.ok(response.toString())));
    }


    @PostMapping
    public Mono<ResponseEntity<String>> callbackTSA(@RequestBody Map<String, Object> body) {
        log.info("tsa webhook {}", body);
        // The raw JSON body arrives as a map and the service's Mono is returned as is, so that
        // service decides both status and body.
        return thinkAgentService.processWebhookFromTAS(body);
    }

    @PostMapping("/conversationStatusChanged")
    public Mono<Void> conversationStatusChanged(@RequestBody Object body) {
        log.info("Conversation status webhook {}", body);
        // An empty Mono<Void> completes the exchange with status 200 and no body, so the
        // notification is only logged.
        return Mono.empty();
    }

    @PostMapping("/test")
    public Mono<Void> callbackSendMessageTSATEST(@RequestBody Object body) {
        log.info("simulation of client recipt {} {}", body);
        return Mono.empty();
    }

    @PostMapping("/test/messages")
    public Mono<ResponseEntity<String>> callbackSendMessageTSAMessagesTEST(@RequestBody MessageEvent body) {
        log.info("message of client recipt {}", body.getInbox());
        return thinkAgentService.processMessageFromWebhook(body);
    }

    @PostMapping("/test/messages/whatsapp")
    public Mono<ResponseEntity<String>> callbackSendMessageWhatsapp(@RequestBody Object body) {
        log.info("message of whatsapp {}", body);
        return Mono.just(ResponseEntity.ok().build());
    }

    @PostMapping("/test/messages/messenger")
    public Mono<ResponseEntity<String>> callbackSendMessageTSAMessageMessenger(@RequestBody Object body) {
        log.info("message of messenger {}", body);
        return Mono.just(ResponseEntity.ok().build());
    }

    public WebhookController(final ThinkAgentService thinkAgentService, final MessageService messageService) {
        this.thinkAgentService = thinkAgentService;
        this.messageService = messageService;
    }
}
