/*
 * Exposes a GET endpoint that runs conversation auto-assignment for every company ID in the
 * schedule configuration. It starts one assignment per company and replies with a fixed message
 * once all of them complete.
 */
package com.welterex.controller;

import com.welterex.auto.ScheduleConfig;
import com.welterex.tsa.service.RoundRobinAssignmentService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("assign")
public class AutoAssignController {
    private static final Logger log = LoggerFactory.getLogger(AutoAssignController.class);

    private final RoundRobinAssignmentService assignmentService;
    private final ScheduleConfig config;

    public AutoAssignController(RoundRobinAssignmentService assignmentService, ScheduleConfig config) {
        this.assignmentService = assignmentService;
        this.config = config;

    }



    @GetMapping("/conversations")
    public Mono<String> autoAssignConversations() {
        log.info("Asignacion desde el controlador");
        // Iterar sobre cada company ID. The answer comes once every assignment has ended.
        List<Mono<String>> assignments = new ArrayList<>();
        for (Long companyId : config.getCompanyIds()) {
            log.info("⏱ Ejecutando asignación para empresa ID: {}", companyId);
            // Company IDs are held as Long in the configuration but passed to the service as
            // strings.
            assignments.add(assignmentService.assignConversations(companyId.toString()));
        }
        // Mono.when completes only after every inner Mono completes, and it fails as soon as one
        // fails, so an error for any company fails the whole request. With no configured IDs it
        // completes at once and still returns the message.
        return Mono.when(assignments).thenReturn("Asignacion Completada");

    }


}
