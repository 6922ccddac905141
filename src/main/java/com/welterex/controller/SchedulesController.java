/*
 * Exposes schedule endpoints under /schedules. Each one hands its request to ScheduleService and
 * wraps the reactive result in an HTTP response. Every endpoint logs on entry, then attaches
 * logging hooks for subscription, success and error before shaping the response. These hooks only
 * observe the data and do not change it, so any error from the service reaches WebFlux error
 * handling unchanged.
 */
package com.welterex.controller;

import com.welterex.client.tsa.schedule.models.TSAScheduleModel;
import com.welterex.tsa.service.ScheduleService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/schedules")
public class SchedulesController {

    private static final Logger log = LoggerFactory.getLogger(SchedulesController.class);
    /**
     * Set once by the only constructor, which Spring uses to inject the service.
     */
    private ScheduleService scheduleService;

    @PostMapping("")
    public Mono<ResponseEntity<String>> saveSchedule(@RequestBody TSAScheduleModel tsaScheduleModel) {

        log.info("[TSA] Inicio de actualización de horario. Datos recibidos: {}", tsaScheduleModel);

        // The service result is discarded by then. Once its Mono completes without error, the
        // client always gets 200 with the fixed body "Update Schedules". If it errors, the hooks
        // log it and the error replaces that response.
        return scheduleService.saveSchedule(tsaScheduleModel)
                .doOnSubscribe(subscription ->
                        log.debug("[TSA] Proceso de guardado iniciado para Account ID: {}, Inbox ID: {}",
                                tsaScheduleModel.getAccount_id(), tsaScheduleModel.getInbox_id()))
                .doOnSuccess(unused ->
                        log.info("[TSA] Guardado exitoso del horario para Account ID: {}, Inbox ID: {}",
                                tsaScheduleModel.getAccount_id(), tsaScheduleModel.getInbox_id()))
                .doOnError(error ->
                        log.error("[TSA] Error al guardar el horario para Account ID: {}, Inbox ID: {}. Error: {}",
                                tsaScheduleModel.getAccount_id(), tsaScheduleModel.getInbox_id(),
                                error.getMessage(), error))
                .then(Mono.just(ResponseEntity.ok("Update Schedules")));

    }

    @GetMapping("/{account}")
    public Mono<ResponseEntity<Object>> getSchedule(@PathVariable String account) {

        log.info("[TSA] Inicio de actualización de horario. Datos recibidos: {}", account);

        // Whatever the service emits becomes the body of a 200 response. map runs only when a
        // value arrives, so an empty result produces no ResponseEntity here.
        return scheduleService.getSchedule(account)
                .doOnSubscribe(subscription ->
                        log.debug("[TSA] Proceso de guardado iniciado para Account ID: {}",
                                account))
                .doOnSuccess(unused ->
                        log.info("[TSA] Guardado exitoso del horario para Account ID: {}",
                                account))
                .doOnError(error ->
                        log.error("[TSA] Error al guardar el horario para Account ID: {}. Error: {}",
                                account,
                                error.getMessage(), error))
                .map(result -> ResponseEntity.ok().body(result));
    }

    @GetMapping("/all_agent_inbox/{account}")
    public Mono<ResponseEntity<Object>> getAllAgentByInbox(@PathVariable String account) {

        log.info("[TSA] Inicio de obtencion de agentes. Datos recibidos: {}", account);

        // Same shape as getSchedule: the value the service emits becomes the 200 body, and errors
        // pass on after being logged.
        return scheduleService.getAllAgentByInbox(account)
                .doOnSubscribe(subscription ->
                        log.debug("[TSA] Proceso de obtencion de agentes iniciado para Account ID: {}",
                                account))
                .doOnSuccess(unused ->
                        log.info("[TSA] obtencion de agentes exitoso para Account ID: {}",
                                account))
                .doOnError(error ->
                        log.error("[TSA] Error al obtencion de agentes para Account ID: {}. Error: {}",
                                account,
                                error.getMessage(), error))
                .map(result -> ResponseEntity.ok().body(result));
    }


    public SchedulesController(final ScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }
}
