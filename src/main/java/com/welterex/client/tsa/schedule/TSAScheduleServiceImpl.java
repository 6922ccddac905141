/*
 * Wraps three TSA endpoints for an inbox of an account: a PATCH that saves a schedule and two GETs
 * that read the schedule and list the inbox's agents. Each call fills {account_id} and {inbox_id}
 * into a URL template from the environment, sends the tsa.api.token value in an api_access_token
 * header, and decodes the JSON reply as a plain Object. Each call logs its elapsed time on success
 * or failure. It then replaces any error with a CustomException that carries a fixed message and
 * HTTP 500.
 */
package com.welterex.client.tsa.schedule;

import com.welterex.client.tsa.schedule.models.TSAScheduleModel;
import com.welterex.exceptions.CustomException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Data
@Service
public class TSAScheduleServiceImpl implements TSAScheduleService {

    private static final Logger log = LoggerFactory.getLogger(TSAScheduleServiceImpl.class);

    private final WebClient webClient;
    private final Environment env;


    public TSAScheduleServiceImpl(
            @Qualifier("whatsappWebClient") WebClient webClient,
            Environment env,
            ObjectMapper objectMapper) {

        this.webClient = webClient;
        this.env = env;
    }

    @Override
    public Mono<Void> saveSchedule(TSAScheduleModel tsaScheduleModel) {
        log.info("[TSA-Service] Iniciando llamada a API para obtener agentes. Account ID: {}, Inbox ID: {}",
                tsaScheduleModel.getAccount_id(), tsaScheduleModel.getInbox_id());
        String urlTemplate = this.env.getProperty("tsa.api.schedule.update");
        // The template property and both ids must be non-null, because String.replace throws on a
        // null argument; every occurrence of each placeholder is replaced.
        String finalUrl = urlTemplate
                .replace("{account_id}", tsaScheduleModel.getAccount_id())
                .replace("{inbox_id}", tsaScheduleModel.getInbox_id());

        log.info("[TSA-Service] URL construida para la API: {}", finalUrl);

        // startTime is taken when the method is called, not when the Mono is subscribed, so the
        // logged duration also counts any wait before subscription. For example, a call at 1000
        // ms, a subscription at 1200 ms and a reply at 1350 ms log 350 ms.
        long startTime = System.currentTimeMillis();

        // The model itself is serialized as the PATCH body. doOnError logs the original error with
        // its stack trace before onErrorResume swaps it for a CustomException, and the original
        // error is not passed to that exception. then drops the decoded reply, so on success
        // callers get an empty completion and the reply appears only in the log.
        return this.webClient.patch()
                .uri(finalUrl)
                .header("api_access_token", this.env.getProperty("tsa.api.token"))
                .bodyValue(tsaScheduleModel)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<Object>() {
                })
                .doOnSuccess(response -> {
                    long duration = System.currentTimeMillis() - startTime;
                    log.info("[TSA-Service] Llamada a API exitosa. Tiempo: {} ms. Respuesta: {}", duration, response);
                })
                .doOnError(error -> {
                    long duration = System.currentTimeMillis() - startTime;
                    log.error("[TSA-Service] Error en llamada a API después de {} ms. Error: {}", duration, error.getMessage(), error);
                })
                .onErrorResume(error -> Mono.error(new CustomException("Error al guardar el horario", HttpStatus.INTERNAL_SERVER_ERROR)))
                .then();
    }

    @Override
    public Mono<Object> getSchedule(String inbox_id, String account_id) {
        log.info("[TSA-Service] Iniciando llamada a API para obtener agentes. Account ID: {}, Inbox ID: {}",
                account_id, inbox_id);
        // The read uses the same tsa.api.schedule.update template as saveSchedule, so reading and
        // saving go to one URL and differ only by GET versus PATCH.
        String urlTemplate = this.env.getProperty("tsa.api.schedule.update");
        String finalUrl = urlTemplate
                .replace("{account_id}", account_id)
                .replace("{inbox_id}", inbox_id);

        log.info("[TSA-Service] URL construida para la API: {}", finalUrl);

        long startTime = System.currentTimeMillis();

        return this.webClient.get()
                .uri(finalUrl)
                .header("api_access_token", this.env.getProperty("tsa.api.token"))
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<Object>() {
                })
                .doOnSuccess(response -> {
                    // doOnSuccess also fires for an empty body, with a null response; the log then
                    // shows null and the Mono completes without a value.
                    long duration = System.currentTimeMillis() - startTime;
                    log.info("[TSA-Service] Llamada a API exitosa. Tiempo: {} ms. Respuesta: {}", duration, response);
                })
                .doOnError(error -> {
                    long duration = System.currentTimeMillis() - startTime;
                    log.error("[TSA-Service] Error en llamada a API después de {} ms. Error: {}", duration, error.getMessage(), error);
                })
                .onErrorResume(error -> Mono.error(new CustomException("Error al obtener el horario", HttpStatus.INTERNAL_SERVER_ERROR)));
    }

    @Override
    public Mono<Object> getAgentAllByInbox(String inbox_id, String account_id) {
        log.info("[TSA-Service] Iniciando llamada a API para obtener agentes. Account ID: {}, Inbox ID: {}",
                account_id, inbox_id);
        // A different property supplies this template, filled with the same two placeholders as
        // the schedule calls.
        String urlTemplate = this.env.getProperty("tsa.api.agent.all.by.inbox");
        String finalUrl = urlTemplate
                .replace("{account_id}", account_id)
                .replace("{inbox_id}", inbox_id);

        log.info("[TSA-Service] URL construida para la API: {}", finalUrl);

        long startTime = System.currentTimeMillis();

        // The chain matches getSchedule. With an Object target, Jackson decodes a JSON object into
        // a map and an array into a list.
        return this.webClient.get()
                .uri(finalUrl)
                .header("api_access_token", this.env.getProperty("tsa.api.token"))
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<Object>() {
                })
                .doOnSuccess(response -> {
                    long duration = System.currentTimeMillis() - startTime;
                    log.info("[TSA-Service] Llamada a API exitosa. Tiempo: {} ms. Respuesta: {}", duration, response);
                })
                .doOnError(error -> {
                    long duration = System.currentTimeMillis() - startTime;
                    log.error("[TSA-Service] Error en llamada a API después de {} ms. Error: {}", duration, error.getMessage(), error);
                })
                .onErrorResume(error -> Mono.error(new CustomException("Error al obtener los agentes", HttpStatus.INTERNAL_SERVER_ERROR)));
    }
}
