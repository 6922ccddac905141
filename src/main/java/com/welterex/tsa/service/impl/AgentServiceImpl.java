/*
 * Answers agent questions by fetching an account's agent list over REST and keeping only agents
 * whose availability status is "online". Both other methods build on getActiveAgents. Each call
 * therefore makes its own REST request, and a failed request reaches them as an empty list rather
 * than as an error.
 */
package com.welterex.tsa.service.impl;

import com.welterex.client.tsa.agent.AgentRestClientService;
import com.welterex.client.tsa.agent.models.AgentModel;
import com.welterex.tsa.service.AgentService;

import java.util.List;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class AgentServiceImpl implements AgentService {

    private static final Logger log = LoggerFactory.getLogger(AgentServiceImpl.class);
    private final AgentRestClientService agentRestClientService;

    @Override
    public Mono<List<AgentModel>> getActiveAgents(String accountId) {
        log.info("MAKING CALL TO GET ACTIVE AGENTS");
        // The match is exact and case-sensitive, so an agent with status "Online" or with a null
        // status is dropped.
        return agentRestClientService.getListAgents(accountId)
                .map(agentList -> agentList.stream()
                        .filter(agent -> "online".equals(agent.getAvailabilityStatus()))
                        .toList())
                .doOnSuccess(response -> log.info("API call made successfully with response: {}", response))
                .onErrorResume(error -> {
                    log.error("Error making API call", error);
                    // With an empty list, isLastAgentActive answers false and
                    // getActiveAgentByEmail answers 0.
                    return Mono.just(List.of());
                });
    }

    @Override
    public Mono<Boolean> isLastAgentActive(String accountId, Long agentId) {
        // An id of 0 means no agent, the same 0 that getActiveAgentByEmail returns when it finds
        // no match. agentId must not be null, because unboxing it for this comparison would throw.
        if(agentId==0){
            return Mono.just(false);
        }
        return getActiveAgents(accountId)
                .map(activeAgents -> activeAgents.stream()
                        .anyMatch(agent -> agent.getId().equals(agentId.toString())));
    }

    @Override
    public Mono<Long> getActiveAgentByEmail(String email, String accountId) {
        return getActiveAgents(accountId)
                .map(activeAgents -> activeAgents.stream()
                                .filter(agent -> email.equalsIgnoreCase(agent.getEmail()))
                                .findFirst()
                                .map(agent -> {
                                    log.info("✅ Agente activo encontrado: id {}, email {}", agent.getId(), agent.getEmail());
                                    // The agent id must be numeric text. Otherwise Long.valueOf
                                    // throws and this Mono errors, because the only error handling
                                    // sits upstream in getActiveAgents.
                                    return Long.valueOf(agent.getId());
                                })
                                .orElseGet(() -> {
                                    log.warn("❌ Agente activo no encontrado: email {}", email);
                                    // Callers treat 0 as no agent, which is the same value
                                    // isLastAgentActive short-circuits on.
                                    return 0L;
                                })
                );
    }


}
