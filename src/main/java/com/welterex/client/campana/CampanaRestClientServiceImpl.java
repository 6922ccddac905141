/*
 * Fetches a user name by HTTP GET from the service at the campana.api.url property, emitting the
 * response body as a string.
 */
package com.welterex.client.campana;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
public class CampanaRestClientServiceImpl implements CampanaRestClientService {

    private final Environment env;

    private final WebClient.Builder webClient;

    private static final Logger log =
            LoggerFactory.getLogger(CampanaRestClientServiceImpl.class);

    @Override
    public Mono<String> getUserNameByConversationIdAndCanal(String conversationId, String canal) {
        // Read on each call; if unset it is null, and both URLs then start with the text null.
        final String url_service = env.getProperty("campana.api.url");

        // Used only for the log line, with the values left unencoded.
        final String uri = url_service + "/username?conversationId=" + conversationId + "&canal=" + canal;

        log.info("Realizando petici\u00f3n a Campa\u00f1a: GET {}", uri);

        // Builds a new client from the injected builder on every call.
        return webClient.build()
                .get()
                // query values are passed as URI variables so they get encoded
                .uri(url_service + "/username?conversationId={conversationId}&canal={canal}", conversationId, canal)
                .retrieve()
                .bodyToMono(String.class)
                .doOnNext(userName -> log.info("USERNAME obtenido desde campa\u00f1a: {}", userName))
                .onErrorResume(error -> {
                    log.error("Error al obtener username desde campa\u00f1a", error);
                    return Mono.empty();
                });
    }
}
