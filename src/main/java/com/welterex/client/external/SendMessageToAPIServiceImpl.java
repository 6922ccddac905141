/*
 * Makes outbound HTTP calls through the WebClient bean qualified as "whatsappWebClient". One call
 * posts a RequestMessageModel as JSON to a caller-given URL; the other closes a conversation at a
 * per-account URL read from the Spring Environment. Both methods turn the HTTP outcome into a
 * ResponseEntity: "OK" on success, or a 400 with "Failed to send message" on failure. Callers
 * therefore check the status rather than handle error signals.
 */
package com.welterex.client.external;

import com.welterex.client.external.service.SendMessagesToApiService;
import com.welterex.tsa.data.RequestMessageModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class SendMessageToAPIServiceImpl implements SendMessagesToApiService {

    private static final Logger log = LoggerFactory.getLogger(SendMessageToAPIServiceImpl.class);
    private final WebClient webClient;
    private final Environment env;


    public SendMessageToAPIServiceImpl(@Qualifier("whatsappWebClient") WebClient webClient, Environment env) {
        this.webClient = webClient;
        this.env = env;
    }

    /**
     * The response body, empty or not, is only logged, and success always yields "OK". Any
     * failure, including a non-2xx status that retrieve() turns into an error, becomes a 400
     * response instead of an error signal.
     */
    @Override
    public Mono<ResponseEntity<String>> sendMessageToWebhook(RequestMessageModel conversationModel, String API_URL) {
        log.info(API_URL);
        log.info("REQUEST TO TSA {}", conversationModel);
        // The headers are built fresh for each call and copied in with addAll. With a JSON content
        // type, bodyValue serializes the model through the WebClient's configured encoders.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        return webClient.post()
                .uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(conversationModel)
                .retrieve()
                .bodyToMono(String.class)
                .defaultIfEmpty("")
                .flatMap(response -> {
                    log.info("response tsa {}", response);
                    return Mono.just(ResponseEntity.ok("OK"));
                })
                .onErrorResume(e -> {
                    log.error("Error sending message to TSA: ", e);
                    return Mono.just(ResponseEntity.badRequest().body("Failed to send message"));
                });
    }

    @Override
    public Mono<ResponseEntity<String>> closeConversation(String identifier, String accountId) {
        log.info("CLOSING CONVERSATION {}", identifier);

        // The base URL is looked up per account under
        // "client.close.conversation.whatsapp.<accountId>". The identifier is then appended as the
        // conversationId query parameter. An account without that property gets the 400 response.
        String closeUrl = env.getProperty("client.close.conversation.whatsapp.".concat(accountId));
        // A null accountId never reaches this check, because concat throws NullPointerException
        // from the method itself instead of returning the 400.
        if (closeUrl == null) {
            return Mono.just(ResponseEntity.badRequest().body("Failed to send message"));
        }
        // For example, a property value of <base> and identifier "abc" give
        // "<base>?conversationId=abc".
        String API_URL = closeUrl.concat("?conversationId=").concat(identifier);
        log.info("API_URL: {}", API_URL);
        HttpHeaders headers = new HttpHeaders();
        // No body is sent, so the form content type labels an empty request; the identifier
        // travels only in the query string.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);


        return webClient.post()
                .uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .retrieve()
                .bodyToMono(String.class)
                .defaultIfEmpty("")
                .flatMap(response -> {
                    log.info("Response from TSA: {}", response);
                    return Mono.just(ResponseEntity.ok("OK"));
                })
                .onErrorResume(e -> {
                    log.error("Error sending message to TSA: ", e);
                    return Mono.just(ResponseEntity.badRequest().body("Failed to send message"));
                });
    }
}
