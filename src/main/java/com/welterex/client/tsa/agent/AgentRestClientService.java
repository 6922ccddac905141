/*
 * Declares a reactive lookup that emits every agent of one account as a single list.
 */
package com.welterex.client.tsa.agent;

import com.welterex.client.tsa.agent.models.AgentModel;

import java.util.List;

import reactor.core.publisher.Mono;

public interface AgentRestClientService {
    Mono<List<AgentModel>> getListAgents(String accountId);
}
