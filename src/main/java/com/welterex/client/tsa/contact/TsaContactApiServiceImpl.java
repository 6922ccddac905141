/*
 * Wraps three contact endpoints of a remote API: lookup by numeric id, search by a query
 * parameter, and contact creation. Each method fills the account and contact placeholders of a URL
 * template taken from the Spring Environment. It then sends the request through the shared
 * WebClient with the configured access token header. The two lookups swallow failures and complete
 * empty, while creation turns any failure into a CustomException with status 500.
 */
package com.welterex.client.tsa.contact;

import com.welterex.client.tsa.contact.models.CreateContactModel;
import com.welterex.client.tsa.contact.models.CreateContactResponse;
import com.welterex.client.tsa.contact.models.PayloadContactTsa;
import com.welterex.client.tsa.contact.models.PayloadFindContact;
import com.welterex.client.tsa.contact.models.PayloadFindContactById;
import com.welterex.client.tsa.contact.service.TsaContactApiService;
import com.welterex.exceptions.CustomException;

import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Data
@Service
@Slf4j
public class TsaContactApiServiceImpl implements TsaContactApiService {
    private final WebClient webClient;
    private final Environment env;

    /**
     * The qualifier selects the same named WebClient bean that the agent client uses, and both
     * read the token from tsa.api.token.
     */
    public TsaContactApiServiceImpl(@Qualifier("whatsappWebClient") WebClient webClient, Environment env) {
        this.webClient = webClient;
        this.env = env;
    }

    @Override
    public Mono<PayloadFindContactById> getContactById(Long contactId, String accountId) {
        log.info("MAKING CALL TO FIND CONTACT BY TSA ID");
        // A missing tsa.url.contacts.find property makes getProperty return null and replace throw
        // synchronously. The contact id goes in through String.valueOf, so a null id becomes the
        // text null in the URL.
        String urlTemplateFindById = env.getProperty("tsa.url.contacts.find")
                .replace("{account_id}",accountId)
                .replace("{contact_id}",String.valueOf(contactId));
        return webClient.get()
                .uri(urlTemplateFindById)
                .header("api_access_token",env.getProperty("tsa.api.token"))
                .retrieve()
                .bodyToMono(PayloadFindContactById.class)
                .doOnSuccess(response ->
                        log.info("API call made successfully with response: {}", response)
                ).onErrorResume(error -> {
                    log.error("Error making API call", error);
                    return Mono.empty();
                })
                .doOnError(error -> log.error("Error making API call", error));
    }

    @Override
    public Mono<PayloadContactTsa> getContactByParam(String param, String accountId) {
        log.info("MAKING CALL TO GET CONTACT BY PARAM {}",param);
        // The remote search returns a list of contacts, and the flatMap step below narrows that
        // list to an exact identifier match.
        String urlTemplateFindById = env.getProperty("tsa.url.contacts.find.query")
                .replace("{account_id}",accountId)
                .replace("{param}",String.valueOf(param));
        return webClient.get()
                .uri(urlTemplateFindById)
                .header("api_access_token",env.getProperty("tsa.api.token"))
                .retrieve()
                .bodyToMono(PayloadFindContact.class)
                .doOnSuccess(response ->
                        log.info("API call made successfully with response: {}", response)
                ).onErrorResume(error -> {
                    log.error("Error making API call", error);
                    return Mono.empty();
                })
                .flatMap(response -> {
                    // An empty payload list completes empty without scanning.
                    if (response.getPayload().isEmpty()) {
                        return Mono.empty();
                    }else {
                        List<PayloadContactTsa> payload = response.getPayload();
                        // Emits the first entry whose identifier equals param exactly, including
                        // case; entries without an identifier are passed over. If none matches, the
                        // result is empty.
                        for (PayloadContactTsa value : payload) {
                            if(value.getIdentifier() != null && value.getIdentifier().equals(param)) {
                                return Mono.just(value);
                            }
                        }
                        return Mono.empty();
                    }
                })
                .doOnError(error -> log.error("Error making API call", error));
    }

    @Override
    public Mono<CreateContactResponse> createNewContact(CreateContactModel contact, String accountId) {
        log.info("MAKING CALL TO CREATE A NEW CONTACT BY IDENTIFIER {}",contact);
        // The URL needs only the account placeholder; the contact data travels in the body.
        String urlCreate = env.getProperty("tsa.url.contact")
                .replace("{account_id}",accountId);
        log.info("URL: {}",urlCreate);

        return webClient.post()
                .uri(urlCreate)
                .header("api_access_token",env.getProperty("tsa.api.token"))
                .bodyValue(contact)
                .retrieve()
                .bodyToMono(CreateContactResponse.class)
                .doOnSuccess(response -> {
                    log.info("CONTACT CREATED SUCCESSFUL: {}", response);
                })
                .onErrorResume(error -> {
                    log.error("Error making API call", error);
                    return Mono.error(new CustomException("Error al crear el contacto", HttpStatus.INTERNAL_SERVER_ERROR));
                });
    }
}
