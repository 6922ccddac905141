/*
 * Sends conversation requests to a remote HTTP API and returns each decoded response as a Mono.
 * Every method follows the same steps: it reads a URL template and an access token from the Spring
 * Environment, fills in {account_id} and, where needed, {conversation_id}, sends JSON through the
 * injected WebClient with the token in an api_access_token header, then logs the body and passes
 * it on. The methods share only the three injected collaborators, keep no state between calls and
 * need no call order. No request is sent until the returned Mono is subscribed.
 */
package com.welterex.client.tsa.conversation.service;

import com.welterex.client.tsa.conversation.models.AssignConversationDTO;
import com.welterex.client.tsa.conversation.models.ConversationsNotAssigned.ConversationDataNotAssigned;
import com.welterex.client.tsa.conversation.models.LabelsModel;
import com.welterex.client.tsa.conversation.models.PriorityModel;
import com.welterex.client.tsa.conversation.service.TsaConversationApiService.TsaConversationApiService;
import com.welterex.tsa.data.conversation.Conversation;
import com.welterex.tsa.models.conversation.CreateConversationModel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Data
@Service
@Slf4j
public class TsaConversationApiServiceImpl implements TsaConversationApiService {

    /**
     * WebClient bean picked by the "whatsappWebClient" qualifier; every request in this class goes
     * through it.
     */
    private final WebClient webClient;
    private final Environment env;
    /**
     * Used only to build the small JSON body for the status change.
     */
    private final ObjectMapper objectMapper;

    public TsaConversationApiServiceImpl(@Qualifier("whatsappWebClient") WebClient webClient, Environment env, ObjectMapper objectMapper) {
        this.webClient = webClient;
        this.env = env;
        this.objectMapper = objectMapper;
    }

    // NEW CONVERSATION EN TSA
    @Override
    public Mono<Conversation> createNewConversationTSA(CreateConversationModel conversationModel, String accountId) {
        // getProperty returns null for a missing key, so an unset template throws
        // NullPointerException here before any request is built. replace swaps every occurrence,
        // so a template holding {account_id} twice with accountId "7" gets 7 in both places.
        var API_URL = env.getProperty("tsa.api.conversation.create").replace("{account_id}", accountId);
        var token = env.getProperty("tsa.api.token");
        log.info(API_URL);

        log.info("REQUEST TO TSA {}", conversationModel);

        // A fresh header set is built on every call and copied into the request below, so token
        // changes in the Environment apply to the next call.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("api_access_token", token);

        // retrieve() turns a 4xx or 5xx reply into an error signal on the returned Mono rather
        // than a decoded body.
        return webClient
                .post()
                .uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(conversationModel)
                .retrieve()
                .bodyToMono(Conversation.class)
                .flatMap(response -> {
                    log.info("response tsa {}", response);
                    return Mono.just(response);
                });
    }

    @Override
    public Mono<String> toggleStatusConversation(Long conversationId, String newStatus, String accountId) {
        // reemplazando por el enviado como parametro
        var API_URL = env.getProperty("tsa.api.conversation.status").replace("{conversation_id}", conversationId.toString()
        ).replace("{account_id}", accountId);
        var token = env.getProperty("tsa.api.token");
        log.info(API_URL);

        // Builds the body {"status": newStatus}. A null newStatus is written as JSON null rather
        // than left out.
        ObjectNode body = objectMapper.createObjectNode();
        body.put("status", newStatus);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("api_access_token", token);

        return webClient
                .post()
                .uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(body)
                .retrieve()
                .bodyToMono(String.class)
                .flatMap(response -> {
                    log.info("response tsa {}", response);
                    return Mono.just(response);
                });

    }

    // ADD LABELS A UNA CONVERSATION
    @Override
    public Mono<String> addLabelsToConversation(Long conversationId, List<String> labels, String accountId) {

        // The label list is sent as given, wrapped in LabelsModel, which decides the JSON shape of
        // the request body.
        var labelsModel = new LabelsModel(labels);
        // reemplazando por el enviado como parametro
        var API_URL = env.getProperty("tsa.api.conversation.labels").replace("{conversation_id}", conversationId.toString()
        ).replace("{account_id}", accountId);
        var token = env.getProperty("tsa.api.token");

        log.info("REQUEST TO TSA LABELS: conversation {}, labels {}, api {}", conversationId, labelsModel, API_URL);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("api_access_token", token);

        return webClient
                .post()
                .uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(labelsModel)
                .retrieve()
                .bodyToMono(String.class)
                .flatMap(response -> {
                    log.info("response tsa add labels {}", response);
                    return Mono.just(response);
                });

    }

    // CAMBIAR LA PRIORIDAD A UNA CONVERSATION
    @Override
    public Mono<String> togglePriorityConversation(Long conversationId, String priority, String accountId) {

        // priority is passed through unchecked.
        var priorityModel = new PriorityModel(priority);

        // reemplazando por el enviado como parametro
        var API_URL = env.getProperty("tsa.api.conversation.priority").replace("{conversation_id}", conversationId.toString()
        ).replace("{account_id}", accountId);
        // The same token property is used for every endpoint in this class.
        var token = env.getProperty("tsa.api.token");

        // for logging
        log.info("REQUEST TO TSA LABELS: conversation {}, priority {}, api {}", conversationId, priorityModel, API_URL);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("api_access_token", token);

        return webClient
                .post()
                .uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(priorityModel)
                .retrieve()
                .bodyToMono(String.class)
                .flatMap(response -> {
                    log.info("response tsa toggle priority {}", response);
                    return Mono.just(response);
                });

    }

    /**
     * Unlike the other methods, this one fetches with GET and sends no body. The Content-Type
     * header is still added because the headers are built the same way everywhere.
     */
    @Override
    public Mono<ConversationDataNotAssigned> getListConversationsNotAssigned(String accountId) {

        // reemplazando por el enviado como parametro
        var API_URL = env.getProperty("tsa.api.conversation.not_assigned").replace("{account_id}", accountId);
        var token = env.getProperty("tsa.api.token");

        // for logging
        log.info("REQUEST TO TSA NOT ASSIGNED {}", API_URL);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("api_access_token", token);

        return webClient
                .get()
                .uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .retrieve()
                .bodyToMono(ConversationDataNotAssigned.class)
                .flatMap(response -> {
                    log.info("response tsa {}", response);
                    return Mono.just(response);
                });

    }

    @Override
    public Mono<String> assignConversation(Long conversationId, String accountId, AssignConversationDTO assignConversationDTO) {
        // Fills the assign template the same way as the other conversation endpoints. The DTO
        // supplied by the caller becomes the request body unchanged.
        var API_URL = env.getProperty("tsa.api.conversation.assign").replace("{conversation_id}", conversationId.toString())
                .replace("{account_id}", accountId);

        var token = env.getProperty("tsa.api.token");

        // for logging
        log.info("REQUEST TO ASIGN CONVERSATION: conversation {}, accountid {}, api {}", conversationId, accountId, API_URL);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("api_access_token", token);

        return webClient
                .post()
                .uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(assignConversationDTO)
                .retrieve()
                .bodyToMono(String.class)
                .flatMap(response -> {
                    log.info("response tsa assigned conversation {}", response);
                    return Mono.just(response);
                });

    }

}
