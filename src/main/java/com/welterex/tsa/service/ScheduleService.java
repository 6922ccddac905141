package com.welterex.tsa.service;

import com.welterex.client.tsa.schedule.models.TSAScheduleModel;
import com.welterex.tsa.models.Schedules.ScheduleModel;

import java.time.LocalDate;
import java.util.List;

import reactor.core.publisher.Mono;

public interface ScheduleService {
    Mono<Void> saveSchedule(TSAScheduleModel model);
    Mono<Object> getSchedule(String accountId);
    /**
     * Takes an account id, whose inbox is looked up, and yields an untyped Object.
     */
    Mono<Object> getAllAgentByInbox(String accountId);
    Mono<List<ScheduleModel>> getScheduleByDate(LocalDate initDate, LocalDate endDate, String accountId);
}
