/*
 * Holds the three jobs the auto-close scheduler runs. Each job reads candidate conversations from
 * ConversationService and pushes changes to TSA, and the closing job also calls an external
 * integration. Every job returns a Mono that completes once its whole Flux has been handled. The
 * per-conversation work runs concurrently through flatMap. Local flags and statuses are written
 * only after the remote calls earlier in the same chain have completed.
 */
package com.welterex.auto;

import com.welterex.client.external.service.SendMessagesToApiService;
import com.welterex.client.tsa.conversation.service.TsaConversationApiService.TsaConversationApiService;
import com.welterex.client.tsa.message.service.TsaMessageService;
import com.welterex.tsa.models.conversation.TextMessage;
import com.welterex.tsa.service.ConversationService;
import com.welterex.tsa.utils.StatusUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class AutoConversationService {


    private static final Logger log = LoggerFactory.getLogger(AutoConversationService.class);
    private final ConversationService conversationService;
    private final SendMessagesToApiService sendMessagesToApiService;
    private final TsaConversationApiService tsaConversationApiService;
    private final TsaMessageService tsaMessageService;
    private final Environment env;


    /**
     * Adds the configured expired label to each conversation the query returns and posts a private
     * note in TSA. It then calls updateConversationNotifiedTags with the local row id.
     */
    public Mono<Void> etiquetarConversacionesNoAtendidas() {

        // The list holds one label, read from label.caducado, and the same list is passed for
        // every conversation.
        List<String> labels = new ArrayList<>();
        labels.add(env.getProperty("label.caducado"));

        return conversationService.findAllConversationsNotClosedToSetTagsOnTsa()
                .flatMap(conversation -> {

                    log.info("ETIQUETANDO CONVERSACION {}", conversation.getConversationId());

                    // The message is built inside the lambda, so concurrent conversations never
                    // share one mutable object.
                    TextMessage textMessage = new TextMessage();
                    textMessage.setContent(StatusUtil.MSG_CONVERSACION_CADUCADA);
                    textMessage.setPrivate(true);
                    textMessage.setContentType("text");
                    textMessage.setMessageType("outgoing");


                    //etiquetar en tsa
                    return tsaConversationApiService.addLabelsToConversation(
                                    conversation.getConversationId(),
                                    labels,
                                    conversation.getAccountId()
                            )
                            .then(tsaMessageService.sendMessageToTSA(textMessage, String.valueOf(conversation.getConversationId()), conversation.getAccountId()))
                            .then(conversationService.updateConversationNotifiedTags(conversation.getId())); // marcar flag
                })
                .then(); // Termina al acabar el Flux
    }

    /**
     * Resolves unreplied conversations older than the configured number of days. If the property
     * is absent, blank or not an integer, the job does nothing and completes at once.
     */
    public Mono<Void> resolverConversacionesAntiguas() {

        String daysStr = env.getProperty("conversation.auto.resolve.days");

        if (daysStr == null || daysStr.isBlank()) {
            log.info("AUTO-RESOLVE NOT CONFIGURED, SKIPPING OLD CONVERSATIONS RESOLUTION");
            return Mono.empty();
        }

        try {

            int days = Integer.parseInt(daysStr);

            // Example: with conversation.auto.resolve.days=3 at 10:00 on the 10th, the cutoff is
            // 10:00 on the 7th, in the default zone set at startup.
            LocalDateTime cutoffDate = LocalDateTime.now().minusDays(days);

            return conversationService.findAllConversationsUnrepliedToResolve(cutoffDate)

                    .flatMap(conversation -> {

                        log.info("CERRANDO CONVERSACION ANTIGUA {}", conversation.getConversationId());

                        // TSA is updated before the local status. If TSA fails, the local record
                        // keeps its status and can be picked up again next run, and the other
                        // conversations go on.
                        return tsaConversationApiService.toggleStatusConversation(
                                        conversation.getConversationId(),
                                        StatusUtil.ST_CONVERSATION_RESOLVED,
                                        conversation.getAccountId()
                                )
                                .then(conversationService.updateConversationStatus(
                                        conversation.getConversationId(),
                                        StatusUtil.ST_CONVERSATION_RESOLVED,
                                        conversation.getAccountId()
                                ))
                                .onErrorResume(e -> {
                                    // Returning empty ends only this conversation's chain, so
                                    // flatMap keeps handling the rest.
                                    log.error("Error resolving conversation {}: {}", conversation.getConversationId(), e.getMessage());
                                    return Mono.empty();
                                })
                                .then();
                    })
                    .then(); // finaliza al terminar el flux

        } catch (NumberFormatException e) {
            // Only parseInt can throw inside the try, because the Flux is just assembled there.
            // Errors raised while it runs are not caught by this block.
            log.error("INVALID AUTO-RESOLVE CONFIGURATION: {}", daysStr);
            return Mono.empty();
        }
    }

    //cierre externo y tsa
    public Mono<Void> closeAndNotifyAll() {
        // For each conversation the query marks as due, closes it externally and in TSA, then
        // stores the resolved status locally.
        return conversationService.findAllConversationsToClose()
                .flatMap(conversation -> {
                    // The local status becomes resolved after the external close, also when the
                    // identifier is missing. An error leaves it open for the next run and does not
                    // stop the other conversations.
                    return this.closeAndNotify(conversation.getConversationId(), conversation.getAccountId())
                            .then(conversationService.updateConversationStatus(conversation.getConversationId(), StatusUtil.ST_CONVERSATION_RESOLVED,conversation.getAccountId()))
                            .onErrorResume(e -> {
                                log.error("Error closing conversation {}: {}", conversation.getConversationId(), e.getMessage());
                                return Mono.empty();
                            });
                }).then();
    }


    /**
     * Looks up the conversation's integration identifier and asks the external API to close it. On
     * a 2xx answer it sets the TSA status to resolved. If no identifier is found, the Mono is
     * empty and no remote call happens. An empty reply from the close call counts as 200 OK
     * through defaultIfEmpty.
     */
    public Mono<Void> closeAndNotify(Long conversationId, String accountId) {

        //cerrar
        log.info("Closing conversation: {}, accountId {}", conversationId, accountId);

        return conversationService.findIdentifierByidConversationAndAccountId(conversationId, accountId)
                .flatMap(identifier -> sendMessagesToApiService.closeConversation(identifier, accountId)
                                .defaultIfEmpty(ResponseEntity.ok("OK"))
                                .flatMap(response -> {

                                    log.info("Conversation close on integration response {}", response);

                                    // A non-2xx answer is only logged and completes empty.
                                    // closeAndNotifyAll then still stores the local resolved
                                    // status.
                                    if (response.getStatusCode().is2xxSuccessful())
                                        return tsaConversationApiService.toggleStatusConversation(conversationId, StatusUtil.ST_CONVERSATION_RESOLVED, accountId).then();
                                    else {
                                        log.error("Error closing conversation: {}", conversationId);
                                        return Mono.empty();
                                    }

                                })
                );
    }


}
