/*
 * Receives HTTP calls that send messages through MessageService and close conversations through
 * ConversationService, and returns reactive responses. The two send endpoints share one service
 * call. They differ only in the source value they pass on and in what they return. The close
 * endpoint turns any service error into a 400 reply instead of letting it propagate.
 */
package com.welterex.controller;

import com.welterex.tsa.data.RequestMessageModel;
import com.welterex.tsa.events.ResponseMessageEvent;
import com.welterex.tsa.service.ConversationService;
import com.welterex.tsa.service.MessageService;

import jakarta.validation.Valid;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * Controlador para el manejo de conversaciones.
 * Proporciona endpoints para el envío de mensajes y gestión de conversaciones.
 */
@RestController
@RequestMapping("/api/ms")
public class ConversationController {
    private static final Logger log = LoggerFactory.getLogger(ConversationController.class);

    private final MessageService messageService;
    private final ConversationService conversationService;

    public ConversationController(MessageService messageService, ConversationService conversationService) {
        this.messageService = messageService;
        this.conversationService = conversationService;
    }

    /**
     * Endpoint para enviar mensajes.
     *
     * @param callBackId Identificador del callback
     * @param request Datos del mensaje a enviar
     * @return Respuesta con el estado de la operación
     */
    @PostMapping("/sendMessage/{callbackid}")
    public Mono<ResponseEntity<String>> callbackSendMessageTSAGeneralClients(
            @PathVariable("callbackid") String callBackId,
            @RequestBody @Valid RequestMessageModel request) {
        log.info("WEBHOOK MESSAGES {} {}", callBackId, request);

        Map<String, Object> response = new HashMap<>();
        response.put("status", "ok");

        // The source argument is null on this path. then discards whatever the service emits, so
        // on success the caller gets 200 with the map rendered by HashMap.toString, which reads
        // {status=ok}. A service error still propagates to the caller.
        return messageService.processRequestToSendMessage(request, callBackId, null)
                .then(Mono.just(ResponseEntity.ok(response.toString())));
    }

    /**
     * Endpoint para enviar mensajes indicando su origen.
     *
     * @param callBackId Identificador del callback
     * @param source Origen del mensaje
     * @param request Datos del mensaje a enviar
     * @return Respuesta con el evento del mensaje enviado
     */
    @PostMapping("/webhook/tsa/sendMessage/{callbackid}/source/{source}")
    public Mono<ResponseEntity<ResponseMessageEvent>> callbackSendMessageTSA(
            @PathVariable("callbackid") String callBackId,
            @PathVariable("source") String source,
            @RequestBody @Valid RequestMessageModel request) {
        log.info("WEBHOOK MESSAGES API KEY {} {}", callBackId, request);

        Map<String, Object> response = new HashMap<>();
        response.put("status", "ok");

        // Here the event emitted by the service becomes the response body, and the path's source
        // value is forwarded to the service. If the service completes without a value, flatMap
        // never runs and no entity is produced.
        return messageService.processRequestToSendMessage(request, callBackId, source)
                .flatMap(responseEvent -> {
                    log.info("Response Event: {}", responseEvent);
                    return Mono.just(ResponseEntity.ok(responseEvent));
                });
    }
    @PutMapping("closeConversation/{identifier}/account/{accountId}/close")
    public Mono<ResponseEntity<String>> closeConversation(@PathVariable String identifier,@PathVariable String accountId) {
        log.info("CERRANDO CONVERSACION {} {}", identifier,accountId);
        Map<String, Object> response = new HashMap<>();
        response.put("status", "ok");
        // On success the service result is stored under the result key, so the body reads like
        // {result=..., status=ok}. HashMap does not guarantee the order of the two keys.
        return conversationService.closeConversation(identifier,accountId)
            .flatMap(result -> {
                response.put("result", result);
                return Mono.just(ResponseEntity.ok(response.toString()));
            })
            .onErrorResume(e -> {
                log.error("Error closing conversation: {}", e.getMessage());
                response.put("error", e.getMessage());
                return Mono.just(ResponseEntity.status(400).body(response.toString()));
            });
    }
}
