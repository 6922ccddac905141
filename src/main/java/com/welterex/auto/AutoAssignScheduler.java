/*
 * At fixed weekly times in the Guayaquil zone, this walks the configured company ids and starts a
 * round-robin conversation assignment for each. The three methods share one body and differ only
 * in schedule and ShedLock name. Because the names differ, each slot is locked on its own across
 * instances.
 */
package com.welterex.auto;

import com.welterex.tsa.service.RoundRobinAssignmentService;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AutoAssignScheduler {
    private static final Logger log = LoggerFactory.getLogger(AutoAssignScheduler.class);

    private final RoundRobinAssignmentService assignmentService;
    private final ScheduleConfig config;

    public AutoAssignScheduler(RoundRobinAssignmentService assignmentService, ScheduleConfig config) {
        this.assignmentService = assignmentService;
        this.config = config;
    }

    /**
     * Runs at 07:45 Monday through Friday, since Spring cron fields are second, minute, hour, day,
     * month and weekday. lockAtLeastFor keeps other instances out for 10 minutes even though the
     * method returns right after subscribing. lockAtMostFor frees the lock after 30 minutes if the
     * holder dies.
     */
    @Scheduled(cron = "0 45 7 * * MON-FRI", zone = "America/Guayaquil")
    @SchedulerLock(
            name = "autoAssignWeekdays",
            lockAtLeastFor = "10m",
            lockAtMostFor = "30m"
    )
    public void assignWeekdays() {
        for (Long companyId : config.getCompanyIds()) {
            log.info("⏱ Ejecutando asignación para empresa ID: {}", companyId);
            // subscribe() starts the assignment without waiting for it. Companies are therefore
            // processed concurrently, and the method returns before any of them finishes.
            assignmentService.assignConversations(companyId.toString()).subscribe();
        }
    }

    /**
     * Runs at 08:15 on Saturdays, with its own lock name.
     */
    @Scheduled(cron = "0 15 8 * * SAT", zone = "America/Guayaquil")
    @SchedulerLock(
            name = "autoAssignSaturday",
            lockAtLeastFor = "10m",
            lockAtMostFor = "30m"
    )
    public void assignSaturday() {
        for (Long companyId : config.getCompanyIds()) {
            log.info("⏱ Ejecutando asignación para empresa ID: {}", companyId);
            assignmentService.assignConversations(companyId.toString()).subscribe();
        }
    }

    /**
     * Runs at 09:15 on Sundays, with its own lock name.
     */
    @Scheduled(cron = "0 15 9 * * SUN", zone = "America/Guayaquil")
    @SchedulerLock(
            name = "autoAssignSunday",
            lockAtLeastFor = "10m",
            lockAtMostFor = "30m"
    )
    public void assignSunday() {
        for (Long companyId : config.getCompanyIds()) {
            log.info("⏱ Ejecutando asignación para empresa ID: {}", companyId);
            assignmentService.assignConversations(companyId.toString()).subscribe();
        }
    }
}
