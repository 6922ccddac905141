/*
 * Declares lookups over an account's active agents: the list itself, whether one agent id is among
 * them, and an agent id found by email.
 */
package com.welterex.tsa.service;

import com.welterex.client.tsa.agent.models.AgentModel;

import java.util.List;

import reactor.core.publisher.Mono;

public interface AgentService {

    Mono<List<AgentModel>> getActiveAgents(String accountId);

    Mono<Boolean> isLastAgentActive(String accountId, Long agentId);

    Mono<Long> getActiveAgentByEmail(String email, String accountId);
}
