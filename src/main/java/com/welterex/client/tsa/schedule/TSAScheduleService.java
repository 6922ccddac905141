/*
 * Declares TSA schedule calls for an inbox of an account: saving a schedule, reading it and
 * listing the inbox's agents.
 */
package com.welterex.client.tsa.schedule;

import com.welterex.client.tsa.schedule.models.TSAScheduleModel;

import reactor.core.publisher.Mono;

public interface TSAScheduleService {
    public Mono<Void> saveSchedule(TSAScheduleModel tsaScheduleModel);

    public Mono<Object> getSchedule(String inbox_id, String account_id);

    public Mono<  Object> getAgentAllByInbox(String inbox_id, String account_id);
}
