/*
 * Keeps the local conversation table in step with conversation events and with the remote
 * conversation API. An incoming event is screened first. If its state is unchanged and the label
 * check against the configured "label.caducado" value fails, only its labels are synced. Otherwise
 * the team's account is resolved and the stored conversation's validity is checked; a stale one is
 * closed both remotely and locally. The contact is then found or imported, and the row is built
 * from the event and written through the lock service. The remaining methods are DAO
 * pass-throughs, cache-first lookups, or queries whose cutoff comes from the clock or from
 * configuration.
 */
package com.welterex.tsa.service.impl;

import com.welterex.auto.RedissonConversationLockService;
import com.welterex.cache.ConversationCacheService;
import com.welterex.client.tsa.contact.service.TsaContactApiService;
import com.welterex.client.tsa.conversation.models.ConversationsNotAssigned.ConvMetaNotAssigned;
import com.welterex.client.tsa.conversation.models.ConversationsNotAssigned.ConversationPayload;
import com.welterex.client.tsa.conversation.service.TsaConversationApiService.TsaConversationApiService;
import com.welterex.client.tsa.message.service.TsaMessageService;
import com.welterex.tsa.data.conversation.Conversation;
import com.welterex.tsa.data.conversation.Meta;
import com.welterex.tsa.data.sender.Sender;
import com.welterex.tsa.data.team.Team;
import com.welterex.tsa.entity.TContact;
import com.welterex.tsa.entity.TConversation;
import com.welterex.tsa.enums.ConversationStateEnum;
import com.welterex.tsa.events.ConversationEvent;
import com.welterex.tsa.models.conversation.CreateConversationModel;
import com.welterex.tsa.models.conversation.TextMessage;
import com.welterex.tsa.repository.ConversationDAO;
import com.welterex.tsa.service.ContactService;
import com.welterex.tsa.service.ConversationService;
import com.welterex.tsa.service.TeamService;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import static com.welterex.tsa.utils.StatusUtil.MSG_CONVERSACION_CERRADA;
import static com.welterex.tsa.utils.StatusUtil.ST_CONVERSATION_RESOLVED;
import static com.welterex.utils.FechaUtils.convertirALocalDateTimeEcuador;

@Service
@RequiredArgsConstructor
@Slf4j
public class ConversationServiceImpl implements ConversationService {

    private final ConversationCacheService conversationCacheService;

    private final TeamService teamService;

    private final ConversationDAO conversationDAO;

    private final TsaContactApiService tsaContactApiService;

    private final TsaConversationApiService tsaConversationApiService;

    private final ContactService contactService;

    private final TsaMessageService tsaMessageService;

    /**
     * Every conversation insert or update in this class goes through this service via
     * saveOrUpdate, together with the conversation's labels.
     */
    private final RedissonConversationLockService redissonConversationLockService;

    /**
     * Read for "label.caducado" during event screening and for "conversation.auto.resolve.days"
     * when selecting conversations to close.
     */
    private final Environment env;


    @Override
    public Mono<Long> getLastAssignedIdFromConversationByContactIdAndTeamId(String accountId, Long contactId, Long teamId) {
        return conversationDAO.getLastAssignedIdFromConversationByContactIdAndTeamId(accountId, teamId, contactId);
    }

    /**
     * Delegates persistence to the lock service and passes the labels along; no DAO write for the
     * conversation row happens in this class itself.
     */
    private Mono<TConversation> saveOrUpdate(TConversation conversation, List<String> labels) {
        return redissonConversationLockService.processEventWithLock(conversation,labels);
    }


    @Override
    public Mono<TConversation> saveOrUpdateConversation(ConversationEvent convEvent, String event) {
        Long contactId = convEvent.getContactInbox().getContactId();
        Long conversationId = convEvent.getId();
        // A null label list becomes an empty list, so the label sync and the lock service always
        // receive a non-null list.
        List<String> labels = convEvent.getLabels() != null ? convEvent.getLabels() : List.of();
        // The event must carry a contact inbox, meta and team, because these getters are chained
        // without null checks. A missing one throws right here, before any Mono exists, rather
        // than as an error signal.
        Long teamId = convEvent.getMeta().getTeam().getId();

        // The skip path is taken only when both tests fail. For example, an event whose state did
        // not change and whose label validation returns false only has its labels synced, and the
        // returned Mono completes empty.
        if (!convEvent.hasStateChanged() && !convEvent.validateConversationTaggedByMetaAndNeedsContinue(env.getProperty("label.caducado"))) {
            //si su conversacion con tags es de meta e invalida
            log.warn("ACTUALIZACION DE LA CONVERSACION IGNORADA");
            return validarConversacionCerradaGuardarEtiqueta(conversationId, teamId, labels);

        } else {
            log.info("continuando el proceso");
        }

        // A callback URL carried by the event takes precedence over the team's stored one; it is
        // resolved here, outside the reactive chain.
        String callbackUrlFromEvent = convEvent.getAdditionalAttributes() != null ? convEvent.getAdditionalAttributes().getCallbackUrl() : null; //si trae una conversacion puede que tenga algun callback en especifico

        log.warn("CONTACT TSA ID: {}", contactId);
        return teamService.findAccountIdByTeamId(teamId).flatMap(accountId -> {
            log.info("finding account id by teamid, teamid {}, account allowed {}", teamId, accountId);

            // The Mono is only assembled at this point and runs when subscribed below. Running it
            // may post a message and resolve the conversation as a side effect.
            Mono<String> filterConversation = filterConversationsAndValidate(conversationId, accountId, convEvent.getStatus());

            // This is subscribed only when the status is not INVALID. If the team has no stored
            // callback URL and this Mono is empty, the whole chain completes empty and nothing is
            // saved, even when the event carries its own URL.
            Mono<String> getCallbackUrl = teamService.findCallbackUrlFromTeamIdAndAccountId(String.valueOf(teamId), accountId);

            return filterConversation.flatMap(statusConversationMeta -> {
                log.info("STATUS CONVERSATION META {}", statusConversationMeta);

                // INVALID means the stored conversation failed the validity check;
                // filterConversationsAndValidate has already resolved it, so nothing more is
                // written.
                if (statusConversationMeta.equals(ConversationStateEnum.INVALID.getState())) {
                    log.info("CONVERSATION IS RESOLVED OR INVALID {}", conversationId);
                    return Mono.empty();
                }

                return getCallbackUrl.flatMap(callbackUrlFromDb -> {

                    log.info("ACCOUNT ID {}", accountId);

                    return validateIfContactExists(contactId, accountId).flatMap(contactIdSaved -> {
                        // For example, an event without additional attributes has a null URL here,
                        // so the URL from the database is used.
                        String callbackUrl = (callbackUrlFromEvent == null) ? callbackUrlFromDb : callbackUrlFromEvent;

                        // When a row exists it is reused, so its stored fields such as createdAt
                        // survive the update. An empty lookup falls through to switchIfEmpty.
                        return conversationDAO.findByConversationIdAndAccountId(convEvent.getId(), accountId).flatMap(existingConv -> {
                            log.info("CONVERSATION FOUND {}", existingConv);
                            return saveOrUpdate(
                                    buildTConversationObjectFromEvent(convEvent, existingConv, contactIdSaved, accountId, callbackUrl),labels);

                        }).switchIfEmpty(Mono.deferContextual(ctx -> {
                            log.info("CONVERSATION NOT FOUND, SAVING NEW CONVERSATION TO ACCOUNT: {}", accountId);
                            // deferContextual delays building the new-row save until the lookup
                            // completes empty; the context itself is not read.
                            return saveOrUpdate(buildTConversationObjectFromEvent(convEvent, null,
                                    contactIdSaved, accountId, callbackUrl),labels);
                        }));
                    });
                });
            });
        });
    }

    /**
     * Verifica el estado de la conversacion y las acciones a realizar
     *
     * @param conversationId id de la conversacion
     * @param accountId      id de la cuenta
     * @param newStatus      nuevo estado de la conversacion
     * @return Mono<String> estado de la conversacion
     */
    public Mono<String> filterConversationsAndValidate(Long conversationId, String accountId, String newStatus) {
        // Only the INVALID state triggers action; any other state string passes through unchanged.
        // An empty validity lookup makes the result empty, and then the caller saves nothing.
        return validateIfConversationIsVigent(conversationId, accountId).flatMap(validStateConversation -> {
            if (validStateConversation.equals(ConversationStateEnum.INVALID.getState())) {
                log.info("CONVERSATION IS RESOLVED");

                // newStatus must be non-null because equals is called on it. An incoming resolved
                // status only updates the local row: no note is posted and no remote toggle is
                // made.
                if (newStatus.equals(ST_CONVERSATION_RESOLVED)) {
                    return conversationDAO.updateStatusByConversationIdAndAccountId(conversationId, ST_CONVERSATION_RESOLVED, accountId).thenReturn(validStateConversation);
                }

                // The remaining case posts a private outgoing note, toggles the remote status to
                // resolved, then updates the local row, strictly in that order; an error at any
                // step skips the later steps.
                TextMessage textMessage = new TextMessage();
                textMessage.setContent(MSG_CONVERSACION_CERRADA);
                textMessage.setPrivate(true);
                textMessage.setContentType("text");
                textMessage.setMessageType("outgoing");


                return tsaMessageService.sendMessageToTSA(textMessage, String.valueOf(conversationId), accountId)
                        .then(tsaConversationApiService.toggleStatusConversation(conversationId, ST_CONVERSATION_RESOLVED, accountId))
                        .then(conversationDAO.updateStatusByConversationIdAndAccountId(conversationId, ST_CONVERSATION_RESOLVED, accountId))
                        .thenReturn(validStateConversation);


            }
            return Mono.just(validStateConversation);
        });
    }


    @Override
    public Mono<String> closeConversation(String identifier, String accountId) {
        log.info("CERRANDO CONVERSACION {} {}", identifier, accountId);

        // The lookup passes the resolved status constant. If no row matches, the result is empty
        // and neither the remote API nor the local row is touched.
        return conversationDAO.findConversationByIdentifierAndStatusAndAccountId(identifier, ST_CONVERSATION_RESOLVED, accountId)
                .flatMap(conversation -> tsaConversationApiService.toggleStatusConversation(conversation.getConversationId(), ST_CONVERSATION_RESOLVED, accountId)
                        .then(conversationDAO.updateStatusByConversationIdAndAccountId(conversation.getConversationId(), ST_CONVERSATION_RESOLVED, accountId))
                        .thenReturn("CONVERSATION CLOSED")
                );
    }


    /**
     * Handles skipped events. If the team has no account, nothing is synced. Whatever the sync
     * emits is discarded and the Mono completes empty, so the caller never receives a conversation
     * on this path.
     */
    private Mono<TConversation> validarConversacionCerradaGuardarEtiqueta(Long conversationId, Long teamId, List<String> labels) {
        return teamService.findAccountIdByTeamId(teamId).flatMap(accountId -> {
            String[] arrayLabels = labels.toArray(new String[0]);
            return conversationDAO.syncLabels(conversationId, accountId, arrayLabels).flatMap(responseDb -> {
                log.info("etiqueta de cierre de conversacion agregada {}, {}", conversationId, accountId);
                return Mono.empty();
            });
        });
    }


    @Override
    public Mono<Conversation> openNewConversation(CreateConversationModel conversationModel, String accountId) {
        log.info("IS OPENING A NEW CONVERSATION");

        // The conversation is created remotely first and mirrored locally only after that call
        // succeeds.
        return tsaConversationApiService.createNewConversationTSA(conversationModel, accountId).flatMap(conversation -> {

            log.info("CONVERSATION CREATED {}", conversation);
            Meta meta = conversation.getMeta();
            // meta and sender are dereferenced here without a check, even though meta is
            // null-checked further down.
            Long contactidTsa = conversation.getMeta().getSender().getId();

            List<String> labels = conversation.getLabels() != null ? conversation.getLabels() : List.of();
            TConversation tconversation = new TConversation();
            tconversation.setAgentId(getAgentId(meta));
            tconversation.setAccountId(accountId);
            tconversation.setConversationId(conversation.getId());
            tconversation.setCreatedAt(LocalDateTime.now());
            tconversation.setUpdatedAt(LocalDateTime.now());
            tconversation.setStatus(conversation.getStatus());
            tconversation.setInboxId(conversation.getInboxId());
            if (meta != null) {
                Team team = meta.getTeam();
                if (team != null) {
                    tconversation.setTeamId(team.getId());
                }
            }

            // The model must carry additional attributes, or this line throws.
            tconversation.setCallbackUrl(conversationModel.getAdditionalAttributes().getCallbackUrl());
            //success conversation, save it

            return contactService.findIdContactByIdTsa(contactidTsa, accountId).flatMap(contactId -> {
                tconversation.setContactId(contactId);
                // Reached only when the contact is already known locally. When
                // findIdContactByIdTsa is empty no row is saved, yet thenReturn still emits the
                // remote conversation.
                return saveOrUpdate(tconversation, labels).then();
            }).thenReturn(conversation);
        });

    }

    @Override
    public Mono<String> validateIfConversationIsVigent(Long conversationId, String accountId) {
        // The cutoff is one day before now; for example, at 10:00 it is 10:00 the previous day.
        // The DAO decides validity against it, and its string is emitted unchanged, since the
        // flatMap only logs.
        LocalDateTime cutoffDate = LocalDateTime.now().minusDays(1);
        return conversationDAO.isValidConversationByConversationIdAndAccountId(conversationId, accountId, cutoffDate)
                .flatMap(isValid -> {
                    log.info("IS VALID CONVERSATION {}", isValid);
                    return Mono.just(isValid);
                });
    }


    @Override
    public Mono<TConversation> findConversationByIdentifier(String identifier, String accountId) {
        // Uses the same query and status argument as closeConversation.
        return conversationDAO.findConversationByIdentifierAndStatusAndAccountId(identifier, ST_CONVERSATION_RESOLVED, accountId);
    }


    /**
     * Maps a remote contact id to the local id. 0 stands in for "not found" so that the lookup
     * still flows into flatMap; a real local id of 0 would therefore be treated as missing.
     * Unknown contacts are fetched remotely and upserted, and an empty remote fetch leaves the
     * result empty.
     */
    private Mono<Long> validateIfContactExists(Long idTsa, String accountId) {
        return this.contactService.findIdContactByIdTsa(idTsa, accountId)
                .defaultIfEmpty(0L)
                .flatMap(contactId -> {
                    log.info("contact allowed {}, find {}", contactId, idTsa);
                    if (contactId != 0) {
                        return Mono.just(contactId);
                    }
                    return this.tsaContactApiService.getContactById(idTsa, accountId)
                            .flatMap(payload -> {
                                log.info("RESPONSE {}", payload);
                                return this.contactService.saveOrUpdateContactFromApiConversation(payload, accountId)
                                        .map(TContact::getId);
                            });
                });
    }


    /**
     * Mutates the given row in place, or builds a new one. The callback URL of an existing row is
     * filled only when it is null, so the first stored URL is kept. createdAt is set only for new
     * rows, while updatedAt, status, agent and ids are always overwritten from the event.
     */
    private TConversation buildTConversationObjectFromEvent(ConversationEvent evt, TConversation conv,
                                                            Long contactId, String accountId, String callbackUrl) {
        log.warn("fecha de asignacion: {}", evt.getFirstReplyCreatedAt());
        TConversation conversation;
        if (conv != null) {
            conversation = conv;
            if (conversation.getCallbackUrl() == null) {
                conversation.setCallbackUrl(callbackUrl);
            }
        } else {
            conversation = new TConversation();
            conversation.setCallbackUrl(callbackUrl);
        }
        Meta meta = evt.getMeta();
        conversation.setAgentId(getAgentId(meta));
        conversation.setFirstReplyCreatedAt(convertirALocalDateTimeEcuador(evt.getFirstReplyCreatedAt()));
        conversation.setAccountId(accountId);
        conversation.setContactId(contactId);
        conversation.setConversationId(evt.getId());
        if (conv == null) {
            conversation.setCreatedAt(LocalDateTime.now());
        }
        conversation.setUpdatedAt(LocalDateTime.now());
        conversation.setStatus(evt.getStatus());
        conversation.setInboxId(evt.getInboxId());
        if (evt.getMeta() != null) {
            Team team = evt.getMeta().getTeam();
            if (team != null) {
                conversation.setTeamId(team.getId());
            }
        }
        return conversation;
    }

    /**
     * Returns null when meta or assignee is missing, so unassigned conversations store a null
     * agent.
     */
    private Long getAgentId(Meta metaConversation) {
        if (metaConversation != null) {
            Sender assignee = metaConversation.getAssignee();
            if (assignee != null) {
                return assignee.getId();
            }
        }
        return null;
    }

    @Override
    public Flux<TConversation> findAllConversationsToClose() {
        // The value is a whole number of days. For example, "3" gives a cutoff three days before
        // now. A missing, blank or non-integer value yields an empty Flux without querying.
        String timeoutDaysStr = env.getProperty("conversation.auto.resolve.days");

        // Validar si la propiedad existe antes de convertirla
        if (timeoutDaysStr == null || timeoutDaysStr.isBlank()) {
            log.info("CONVERSATION AUTO-RESOLVE NOT CONFIGURED, SKIPPING CLOSE ALL");
            return Flux.empty();
        }

        try {
            int timeoutDays = Integer.parseInt(timeoutDaysStr);
            LocalDateTime cutoffDate = LocalDateTime.now().minusDays(timeoutDays);
            return conversationDAO.findAllConversationsToClose(cutoffDate);
        } catch (NumberFormatException e) {
            log.error("INVALID AUTO-RESOLVE CONFIGURATION: {}", timeoutDaysStr);
            return Flux.empty();
        }
    }

    @Override
    public Flux<TConversation> findAllConversationsNotClosedToSetTagsOnTsa() {
        // Uses a fixed one-day cutoff that is not read from configuration.
        LocalDateTime cutoffDate = LocalDateTime.now().minusDays(1);
        return conversationDAO.findAllConversationsNotClosedToSetTagsOnTsa(cutoffDate);
    }




    @Override
    public Flux<TConversation> findAllConversationsUnrepliedToResolve(LocalDateTime cutoffDate) {
        return conversationDAO.findAllConversationsUnrepliedToResolve(cutoffDate);
    }

    @Override
    public Mono<Integer> updateConversationNotifiedTags(Long conversationTwsId) {
        return conversationDAO.updateActionsTsaTagsByConversationTwsId(conversationTwsId);
    }

    @Override
    public Mono<Integer> updateConversationStatus(Long conversationId, String status, String accountId) {
        return conversationDAO.updateStatusByConversationIdAndAccountId(conversationId, status, accountId);
    }

    @Override
    public Mono<String> findIdentifierByidConversationAndAccountId(Long idConversation, String accountId) {
        // Cache-aside lookup. The fallback is built eagerly but subscribed only on a cache miss.
        // An identifier found in the DAO is cached before it is emitted; an empty DAO result
        // caches nothing and yields empty.
        return this.conversationCacheService.getIdentifierByIdConversation(idConversation, accountId)
                .switchIfEmpty(this.conversationDAO.findIdentifierByConversationIdAndAccountId(idConversation, accountId)
                        .flatMap(identifier -> this.conversationCacheService.setIdentifierByIdConversation(idConversation, accountId, identifier)
                                .thenReturn(identifier)));
    }

    @Override
    public Mono<String> findCallbackUrlFromConversationIdAndAccountId(String conversationId, String accountId) {
        // Long.parseLong runs while the fallback is being built, before the cache is consulted, so
        // a non-numeric id throws NumberFormatException even when the URL is cached.
        return conversationCacheService.getCallbackUrlByConversationId(conversationId, accountId)
                .switchIfEmpty(conversationDAO.findCallbackUrlByConversationIdAndAccountId(Long.parseLong(conversationId), accountId)
                        .flatMap(url -> conversationCacheService.setCallbackUrlByConversationId(conversationId, accountId, url)
                                .thenReturn(url)));

    }


    @Override
    public Mono<List<ConversationPayload>> getConversationsNotAssigned(String accountId) {
        // Emits empty when the response lacks data or meta, or when the unassigned count is zero;
        // otherwise it emits the payload list.
        return tsaConversationApiService.getListConversationsNotAssigned(accountId)

                .flatMap(conversationDataNotAssigned -> {

                    if (conversationDataNotAssigned.getData() == null || conversationDataNotAssigned.getData().getMeta() == null) {
                        log.info("No conversations to assign");
                        return Mono.empty();
                    }

                    ConvMetaNotAssigned metaConversations = conversationDataNotAssigned.getData().getMeta();

                    if (metaConversations.getUnassignedCount() == 0) {
                        log.info("No conversations to assign");
                        return Mono.empty();
                    }

                    return Mono.just(conversationDataNotAssigned.getData().getPayload());
                });
    }
}
