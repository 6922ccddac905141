/*
 * Exposes HTTP endpoints that start round-robin conversation assignment through
 * RoundRobinAssignmentService. The GET endpoint runs one assignment for each company id in
 * ScheduleConfig, and the POST endpoints run one for the company id in a JSON body. Each endpoint
 * answers with plain text once its assignment Monos complete.
 */
package com.welterex.controller;

import com.welterex.auto.ScheduleConfig;
import com.welterex.tsa.DTO.RequestChatDTO;
import com.welterex.tsa.service.RoundRobinAssignmentService;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("api/ms/assignChats")
@RequiredArgsConstructor
public class AssignChatsController {

    private static final Logger log = LoggerFactory.getLogger(AssignChatsController.class);
    private final RoundRobinAssignmentService assignmentService;
    private final ScheduleConfig config;

    @GetMapping("/conversations")
    public Mono<String> autoAssignConversations() {

        log.info("Asignacion desde el controlador");

        // The answer comes once every company's assignment has ended; a failure is the answer.
        List<Mono<String>> assignments = new ArrayList<>();
        // Each configured id adds one Mono. With no ids, Mono.when completes at once and the
        // confirmation is sent without any assignment.
        for (Long companyId : config.getCompanyIds()) {

            log.info("⏱ (MANUAL) Ejecutando asignación para empresa ID: {}", companyId);

            assignments.add(assignmentService
                    .assignConversations(companyId.toString()));
        }

        // Mono.when subscribes to all the Monos together rather than one after another, and
        // discards whatever values they emit.
        return Mono.when(assignments).thenReturn("Asignacion Completada");
    }


    @PostMapping(
            path     = "/company",
            consumes = "application/json",
            produces = "text/plain"
    )
    public Mono<String> autoAssignConversationsByCompanyId(@RequestBody RequestChatDTO request) {
        // A body without idCompany leaves this null, so the toString call below throws a
        // NullPointerException before the service is reached.
        String companyId = request.getIdCompany();
        log.info("Asignación manual para empresa ID: {}", companyId);

        // then() ignores the service's result, and an error from the service skips the
        // confirmation text.
        return assignmentService.assignConversations(companyId.toString())
                .then(Mono.just("Asignación completada para empresa ID: " + companyId));
    }

    @PostMapping(
            path     = "/companyV3",
            consumes = "application/json",
            produces = "text/plain"
    )
    public Mono<String> autoAssignConversationsByCompanyIdV3(@RequestBody RequestChatDTO request) {
        String companyId = request.getIdCompany();
        log.info("Asignación manual para empresa ID: {}", companyId);

        // This is the same call chain as the /company endpoint, so both paths behave identically.
        return assignmentService.assignConversations(companyId.toString())
                .then(Mono.just("Asignación completada para empresa ID: " + companyId));
    }

}
