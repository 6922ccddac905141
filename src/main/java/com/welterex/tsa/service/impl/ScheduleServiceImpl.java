/*
 * Stores and reads working-hour schedules for an account. Each method that saves hours or calls
 * the schedule client first resolves the account's inbox id through TeamDAO. It then continues
 * inside flatMap, so an account with no inbox yields an empty Mono and nothing is saved or
 * fetched. Saved rows are stamped with the current time. getScheduleByDate reads rows back from
 * ScheduleDAO, passing a range of whole days as LocalDateTime bounds.
 */
package com.welterex.tsa.service.impl;

import com.welterex.client.tsa.schedule.TSAScheduleService;
import com.welterex.client.tsa.schedule.models.TSAScheduleModel;
import com.welterex.tsa.models.Schedules.ScheduleModel;
import com.welterex.tsa.repository.ScheduleDAO;
import com.welterex.tsa.repository.TeamDAO;
import com.welterex.tsa.service.ScheduleService;
import com.welterex.tsa.service.TeamService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class ScheduleServiceImpl implements ScheduleService {

    private static final Logger log = LoggerFactory.getLogger(ScheduleServiceImpl.class);
    private TSAScheduleService tsaScheduleService;
    private TeamDAO teamDAO;
    private ScheduleDAO scheduleDAO;
    private TeamService teamService;

    @Override
    public Mono<Void> saveSchedule(TSAScheduleModel tsaScheduleModel) {
        log.info("[TSA-Service] Iniciando guardado de horario para Callback ID: {}, Account ID: {}",
                tsaScheduleModel.getInbox_id(), tsaScheduleModel.getAccount_id());

        return teamDAO.findInboxIdByAccountId(String.valueOf(tsaScheduleModel.getAccount_id()))
                .flatMap(inboxId -> {
                    // Each working-hours entry becomes one ScheduleModel and one save; an empty
                    // list saves nothing and the returned Mono simply completes.
                    return Flux.fromIterable(tsaScheduleModel.getWorking_hours())
                            .map(data -> {
                                log.info("llego");
                                // Writes the resolved inbox id back onto the incoming model, once
                                // per entry; the ScheduleModel itself carries only the account id.
                                tsaScheduleModel.setInbox_id(inboxId);
                                ScheduleModel model = new ScheduleModel();
                                model.setDayOfWeek(data.getDay_of_week());
                                model.setClosedAllDay(data.getClosed_all_day());
                                model.setOpenHour(data.getOpen_hour());
                                model.setOpenMinutes(data.getOpen_minutes());
                                model.setCloseHour(data.getClose_hour());
                                model.setCloseMinutes(data.getClose_minutes());
                                model.setOpenAllDay(data.getOpen_all_day());
                                model.setAccountId(tsaScheduleModel.getAccount_id());
                                // Each row built in this call gets its own now() timestamp, taken
                                // as that entry is mapped.
                                model.setCreatedAt(LocalDateTime.now());

                                return model;
                            })
                            .flatMap(model -> {
                                log.info("[TSA-Service] Guardando horario: Día={}, CerradoTodoElDía={}, Abre={}h:{}m, Cierra={}h:{}m, OpenAllDay={}, TeamID={}",
                                        model.getDayOfWeek(), model.isClosedAllDay(), model.getOpenHour(),
                                        model.getOpenMinutes(), model.getCloseHour(), model.getCloseMinutes(),
                                        model.getOpenAllDay(), model.getAccountId());

                                // flatMap subscribes to the saves concurrently, so rows may finish
                                // in any order; an error from one save is logged here and then
                                // fails the Mono returned by then().
                                return scheduleDAO.save(model)
                                        .doOnSuccess(saved -> log.info("[TSA-Service] Horario guardado exitosamente para el día: {}", saved.getDayOfWeek()))
                                        .doOnError(e -> log.error("[TSA-Service] Error al guardar horario para el día: {}. Error: {}",
                                                model.getDayOfWeek(),
                                                e.getMessage()));
                            })
                            .then();
                });
    }

    @Override
    public Mono<Object> getSchedule(String account) {
        log.info("[TSA-Service] Iniciando obtención de horario para Account ID: {}", account);

        // Same pattern as saveSchedule: if the account has no inbox, the schedule client is never
        // called and the result is empty.
        return teamDAO.findInboxIdByAccountId(account)
                .flatMap(inboxId -> {
                    return tsaScheduleService.getSchedule(inboxId, account)
                            .doOnSuccess(schedule -> log.info("[TSA-Service] Obtención exitosa del horario para Account ID: {}, Inbox ID: {}", account, inboxId))
                            .doOnError(error -> log.error("[TSA-Service] Error al obtener horario para Account ID: {}, Inbox ID: {}. Error: {}", account, inboxId, error.getMessage(), error));
                });
    }

    @Override
    public Mono<Object> getAllAgentByInbox(String account) {
        log.info("[TSA-Service] Iniciando obtención de obtencion de agentes para Account ID: {}", account);

        return teamDAO.findInboxIdByAccountId(account)
                .flatMap(inboxId -> {
                    // Uses the same inbox lookup as getSchedule, then asks the schedule client for
                    // that inbox's agents.
                    return tsaScheduleService.getAgentAllByInbox(inboxId, account)
                            .doOnSuccess(schedule -> log.info("[TSA-Service] Obtención exitosa del obtencion de agentes para Account ID: {}, Inbox ID: {}", account, inboxId))
                            .doOnError(error -> log.error("[TSA-Service] Error al obtener obtencion de agentes para Account ID: {}, Inbox ID: {}. Error: {}", account, inboxId, error.getMessage(), error));
                });
    }

    @Override
    public Mono<List<ScheduleModel>> getScheduleByDate(LocalDate initDate, LocalDate endDate, String account_id) {
        log.info("\ud83d\udccc [ScheduleService] Buscando schedules entre {} y {}", initDate, endDate);

        // The range runs from the start of initDate to the start of the day after endDate, so all
        // of endDate lies below the upper bound; for initDate Monday and endDate Wednesday the
        // bounds are Monday 00:00 and Thursday 00:00.
        LocalDateTime startOfDay = initDate.atStartOfDay();
        LocalDateTime startOfNextDay = endDate.plusDays(1).atStartOfDay();

        return scheduleDAO.getScheduleByDate(startOfDay, startOfNextDay, account_id)
                .doOnSubscribe(sub -> log.debug("\ud83d\udd04 [ScheduleService] Iniciando consulta..."))
                .doOnNext(schedule -> log.trace("\ud83d\udcc4 [ScheduleService] Encontrado: {}", schedule))
                .doOnComplete(() -> log.info("\u2705 [ScheduleService] Consulta completada"))
                .doOnError(e -> log.error("\u274c [ScheduleService] Error en consulta", e))
                .collectList();
    }
}
