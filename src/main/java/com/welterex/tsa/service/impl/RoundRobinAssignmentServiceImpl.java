/*
 * Hands unassigned conversations to active agents in turn. assignConversations loads the active
 * agents and stops with an empty result when there are none. processConversationsWithAgents
 * fetches unassigned conversations, polling again every 15 seconds while batches keep coming back
 * non-empty, and gives each conversation that has a team to the next agent in rotation.
 * Assignments run two at a time; a failed assignment is logged and skipped, so it does not stop
 * the rest.
 */
package com.welterex.tsa.service.impl;

import com.welterex.client.tsa.agent.models.AgentModel;
import com.welterex.client.tsa.conversation.models.AssignConversationDTO;
import com.welterex.client.tsa.conversation.service.TsaConversationApiService.TsaConversationApiService;
import com.welterex.tsa.service.AgentService;
import com.welterex.tsa.service.ConversationService;
import com.welterex.tsa.service.RoundRobinAssignmentService;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class RoundRobinAssignmentServiceImpl  implements RoundRobinAssignmentService {

    private static final Logger log = LoggerFactory.getLogger( RoundRobinAssignmentServiceImpl.class );
    private final TsaConversationApiService tsaConversationApiService;
    private final ConversationService conversationService;
    private final AgentService agentService;

    private Mono<String> processConversationsWithAgents(List<AgentModel> agents, String accountId) {
        // The pivot is created on each call, so every run starts again with the first agent. Being
        // atomic, it stays consistent across the two concurrent assignments.
        AtomicInteger agentPivot = new AtomicInteger(0);

        // Contador de ciclos
        AtomicInteger cycleCounter = new AtomicInteger(0);
        // Each non-empty batch triggers one delayed refetch, counted as one cycle. With a limit of
        // 10, the initial fetch plus at most 10 refetches gives at most 11 batches.
        int maxCycles = 10; // límite de ciclos

        return conversationService.getConversationsNotAssigned(accountId)
                .expand(conversations -> {
                    // An empty or null batch ends the expansion; takeWhile below also keeps it
                    // from being emitted.
                    if (conversations == null || conversations.isEmpty()) {
                        return Mono.empty(); // ya no hay más conversaciones
                    }

                    int currentCycle = cycleCounter.incrementAndGet();
                    if (currentCycle > maxCycles) {
                        return Mono.empty(); // se alcanzó el límite de ciclos
                    }

                    log.info("realizando ciclo {}", currentCycle);

                    return Mono.delay(Duration.ofSeconds(15))
                            .flatMap(i -> conversationService.getConversationsNotAssigned(accountId));
                })
                .takeWhile(conversations -> conversations != null && !conversations.isEmpty())
                .flatMapIterable(list -> list)
                .flatMap(conv -> {
                    // Conversations without a team are skipped and do not advance the pivot.
                    if (conv.getMeta() == null || conv.getMeta().getTeam() == null) {
                        return Mono.empty();
                    }

                    // Takes the current index and advances it modulo the agent count. Example with
                    // 3 agents: 0, 1, 2, 0. agents is never empty here, so the modulo cannot
                    // divide by zero.
                    int idx = agentPivot.getAndUpdate(i -> (i + 1) % agents.size());
                    String agentId = agents.get(idx).getId();
                    String teamId = String.valueOf(conv.getMeta().getTeam().getId());

                    AssignConversationDTO assignmentDTO = AssignConversationDTO.builder()
                            .assigneeId(agentId)
                            .teamId(teamId)
                            .build();

                    return tsaConversationApiService.assignConversation(conv.getId(), accountId, assignmentDTO)
                            .doOnSuccess(v -> log.info("Conversation {} assigned to agent {}", conv.getId(), agentId))
                            .onErrorResume(e -> {
                                log.error("Error assigning conversation {} to agent {}: {}", conv.getId(), agentId, e.getMessage());
                                return Mono.empty();
                            });

                }, 2) // concurrencia para asignaciones
                .then(Mono.just("All conversations assigned or none found"));
    }

    @Override
    public Mono<String> assignConversations(String accountId) {
        Mono<List<AgentModel>> activeAgents = agentService.getActiveAgents(accountId)
                .flatMap(agentList -> {
                    log.info("Active agents: {}", agentList);
                    // An empty agent list becomes an empty Mono, so assignConversations completes
                    // without the final message string and no conversations are fetched.
                    if (agentList.isEmpty()) {
                        return Mono.empty();
                    } else {
                        return Mono.just(agentList);
                    }
                });

        return activeAgents.flatMap(agents -> processConversationsWithAgents(agents,accountId));
    }

    public RoundRobinAssignmentServiceImpl(final TsaConversationApiService tsaConversationApiService, final ConversationService conversationService, final AgentService agentService) {
        this.tsaConversationApiService = tsaConversationApiService;
        this.conversationService = conversationService;
        this.agentService = agentService;
    }
}
