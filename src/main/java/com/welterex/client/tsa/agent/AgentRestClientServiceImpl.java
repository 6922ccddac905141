/*
 * Fetches the agent list for an account from a remote API, using a shared reactive WebClient and
 * endpoint settings read from the Spring Environment. The URL comes from a configured template
 * with the account placeholder filled in, and each request carries the configured access token
 * header.
 */
package com.welterex.client.tsa.agent;

import com.welterex.client.tsa.agent.models.AgentModel;

import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Data
@Service
@Slf4j
public class AgentRestClientServiceImpl implements AgentRestClientService{
    private final WebClient webClient;
    private final Environment env;

    /**
     * The constructor is written out so the qualifier can pick the named WebClient bean for
     * injection.
     */
    public AgentRestClientServiceImpl(@Qualifier("whatsappWebClient") WebClient webClient, Environment env) {
        this.webClient = webClient;
        this.env = env;
    }

    @Override
    public Mono<List<AgentModel>> getListAgents(String accountId) {
        log.info("MAKING CALL TO GET LIST AGENTS");
        // If tsa.api.agents.list is not configured, getProperty returns null and replace throws at
        // once, before any Mono is returned.
        String urlTemplateFindById = env.getProperty("tsa.api.agents.list")
                .replace("{account_id}", accountId);
        return webClient.get()
                .uri(urlTemplateFindById)
                .header("api_access_token",env.getProperty("tsa.api.token"))
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<List<AgentModel>>() {})
                .doOnSuccess(response ->
                        log.info("API call made successfully with response: {}", response)
                ).onErrorResume(error -> {
                    log.error("Error making API call", error);
                    return Mono.empty();
                });
    }
}
