/*
 * Routes chat messages in two directions through injected services that hold no state of their
 * own. Inbound requests resolve an account from a callback id. They then either deliver the
 * message into an existing conversation through a strategy chosen by payload type, or run a
 * sequential chain (contact, team, inbox, agent choice) that opens a conversation and sends its
 * first message. Outbound events resolve a callback URL, filter out incoming, updated and deleted
 * messages, and post text and then attachments to that webhook. Every method returns a Reactor
 * publisher, so no lookup or call runs until the result is subscribed.
 */
package com.welterex.tsa.service.impl;

import com.welterex.client.external.service.SendMessagesToApiService;
import com.welterex.client.tsa.message.service.TsaMessageService;
import com.welterex.exceptions.CustomException;
import com.welterex.strategy.messagestsa.factory.MessageStrategyFactory;
import com.welterex.tsa.DTO.MessageRequestDTO;
import com.welterex.tsa.data.RequestMessageModel;
import com.welterex.tsa.data.conversation.Conversation;
import com.welterex.tsa.data.conversation.Meta;
import com.welterex.tsa.data.conversation.messages.Attachment;
import com.welterex.tsa.data.conversation.messages.CallbackTsaMessage;
import com.welterex.tsa.data.conversation.messages.MessageDetails;
import com.welterex.tsa.data.sender.Sender;
import com.welterex.tsa.entity.TConversation;
import com.welterex.tsa.events.MessageEvent;
import com.welterex.tsa.events.ResponseMessageEvent;
import com.welterex.tsa.models.conversation.CreateConversationModel;
import com.welterex.tsa.models.conversation.TextMessage;
import com.welterex.tsa.service.AgentService;
import com.welterex.tsa.service.ContactService;
import com.welterex.tsa.service.ConversationService;
import com.welterex.tsa.service.FileService;
import com.welterex.tsa.service.MessageService;
import com.welterex.tsa.service.TeamService;
import com.welterex.tsa.utils.StatusUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class MessageServiceImpl implements MessageService{

    private static final Logger log = LoggerFactory.getLogger( MessageServiceImpl.class );

    private final TeamService teamService;

    private final ConversationService conversationService;

    private final SendMessagesToApiService sendMessagesToApiService;

    private final TsaMessageService tsaMessageService;

    private final ContactService contactService;

    /**
     * Used only by sendAttachments, to convert audio attachments before they are forwarded.
     */
    private final FileService fileService;

    /**
     * Read only for the client.download.files property, which is the URL template for converted
     * audio.
     */
    private final Environment env;

    private final AgentService agentService;

    /**
     * Maps a payload type to the strategy that performs the actual send, in both the
     * existing-conversation path and the new-conversation path.
     */
    private final MessageStrategyFactory messageStrategyFactory;

    /**
     * Reuses the conversation found for the request id and account, or opens a new one. If no
     * account matches the callback id, or no new conversation is opened, the result completes
     * empty. Only the existing-conversation path returns the strategy result in
     * callbackTsaMessage.
     */
    @Override
    public Mono<ResponseMessageEvent> processRequestToSendMessage(RequestMessageModel request, String callback, String source) {

        log.warn("SOURCE {} CALLBACK {}", source, callback);

        return teamService.findAccountIdByCallbackId(callback)
                .flatMap(accountId -> {
                    log.info("ACCOUNT ID {}", accountId);

                    return conversationService.findConversationByIdentifier(request.getId(), accountId)
                            .defaultIfEmpty(new TConversation())
                            .flatMap(conv -> {
                                // A conversation without an id, which is what the defaultIfEmpty
                                // placeholder is meant to be, takes the new-conversation path. Its
                                // result carries only the event type, with no callbackTsaMessage.
                                if (conv.getId() == null) {
                                    return generateNewConversationAndSendMessage(request, callback, accountId, source)
                                            .map(opened -> ResponseMessageEvent.builder()
                                                    .eventType("new_conversation_opened")
                                                    .build());
                                }
                                log.info("EXISTING CONVERSATION {}", conv);
                                return switchMessage(request, conv, source)
                                        .flatMap(resp -> {
                                            log.info("RESPONSE MENSAJES {}", resp);
                                            return Mono.just(ResponseMessageEvent.builder()
                                                    .eventType("message_new_delivered")
                                                    .callbackTsaMessage(resp)
                                                    .build());
                                        });
                            });
                });
    }

    // Envía el mensaje usando la estrategia según su tipo
    private Mono<CallbackTsaMessage> switchMessage(RequestMessageModel request, TConversation conversation, String source) {
        // Payload is checked before it is dereferenced; the failure is returned as an error signal
        // rather than thrown, so it travels down the reactive chain.
        if (request.getPayload() == null) {
            return Mono.error(new CustomException("La estructura de la solicitud no es correcta.", HttpStatus.BAD_REQUEST));
        }

        String messageType = request.getPayload().getType();
        String content = request.getPayload().getContent();
        String repliedMessageContent = request.getPayload().getRepliedMessage();
        // Uses the stored conversation's getConversationId, not its getId. If the value is null,
        // String.valueOf turns it into the text "null".
        String conversationIdString = String.valueOf(conversation.getConversationId());

        // The strategy is picked by the raw payload type string; the factory decides what happens
        // for an unknown type.
        var strategy = messageStrategyFactory.getStrategy(messageType);

        // Crear TsaMessageRequest
        MessageRequestDTO tsaMessageRequest = MessageRequestDTO.createTsaMessage(
                conversation.getAccountId(),
                conversationIdString,
                content,
                repliedMessageContent,
                source
        );

        // Ejecutar estrategia
        return strategy.handle(tsaMessageRequest);
    }

    /**
     * Steps run strictly in sequence: contact, team, inbox, then agent and conversation. A request
     * without payload is a bad request before any step. If any lookup completes empty, the chain
     * stops there, no conversation is opened and the result is empty; it emits true once the
     * conversation is opened.
     */
    private Mono<Boolean> generateNewConversationAndSendMessage(RequestMessageModel request,
                                                             String callbackId,
                                                             String accountId,
                                                             String source) {

        log.info("NEW CONVERSATION FOR CALLBACK {}", callbackId);

        // Checked here because validateActiveAgentAndOpenConversation later reads the payload
        // several times without checking it again.
        if (request.getPayload() == null) {
            return Mono.error(new CustomException("La estructura de la solicitud no es correcta.", HttpStatus.BAD_REQUEST));
        }

        // 1. Obtener id del contacto
        return contactService.findIdTsaByIdentifier(request.getNick(), request.getId(), request.getChannel(), accountId)
                .flatMap(contactId ->

                        // 2. Buscar equipo asociado al callback
                        teamService.findTeamIdByCallback(callbackId)
                                .flatMap(teamId ->

                                        // 3. Buscar inbox permitido
                                        teamService.findInboxIdByCallback(callbackId)
                                                .flatMap(inboxId -> {

                                                    log.info("CALLBACK {}, TEAM ALLOWED {}, INBOX ALLOWED {}",
                                                            callbackId, teamId, inboxId);

                                                    // 4–8. Validar agente activo y abrir conversación
                                                    return validateActiveAgentAndOpenConversation(
                                                            request, accountId, teamId, inboxId, contactId, source
                                                    );
                                                })
                                )
                );
    }

    /**
     * Picks the agent, then opens the conversation and sends the first message. A non-zero agent
     * from the email lookup wins. Otherwise the last agent assigned to this contact in this team
     * is used, but only while still active; 0 means the conversation stays unassigned. Example:
     * blank username, last agent 42, inactive, gives 0, so no assignee is set. If the email lookup
     * completes empty, the fallback is not tried and the whole result is empty.
     */
    private Mono<Boolean> validateActiveAgentAndOpenConversation(RequestMessageModel request,
                                                              String accountId,
                                                              Long teamId,
                                                              String inboxId,
                                                              Long contactId,
                                                              String source) {

        String agentUsername = request.getAgentUsername();

        Mono<Long> agentIdMono;

        // A null or blank username skips the email lookup and goes straight to the last-assigned
        // fallback.
        if (agentUsername != null && !agentUsername.isBlank()) {
            // 4. Buscar agente por correo
            agentIdMono =  agentService.getActiveAgentByEmail(agentUsername,accountId)
                    .flatMap(agentIdFromCampaign -> {
                        // 0 is the sentinel the email lookup uses for no agent; any other id is
                        // taken as is, with no further activity check here.
                        if (agentIdFromCampaign != 0L) {
                            log.info("AGENTE DESDE CAMPAÑA ASIGNADO: {}", agentIdFromCampaign);
                            return Mono.just(agentIdFromCampaign);
                        }
                        log.info("No se obtuvo agente desde campaña. Intentando con último asignado...");
                        return conversationService
                                .getLastAssignedIdFromConversationByContactIdAndTeamId(accountId, contactId, teamId)
                                .defaultIfEmpty(0L)
                                .flatMap(lastAgentId -> {
                                    // 0 from the defaultIfEmpty means no earlier assignment, so
                                    // the activity check is skipped.
                                    if (lastAgentId != 0L) {
                                        return agentService.isLastAgentActive(accountId, lastAgentId)
                                                .map(isActive -> isActive ? lastAgentId : 0L);
                                    }
                                    return Mono.just(0L);
                                });
                    });
        } else {
            // 5. Consultar último agente asignado
            agentIdMono = conversationService
                    .getLastAssignedIdFromConversationByContactIdAndTeamId(accountId, contactId, teamId)
                    .defaultIfEmpty(0L)
                    .flatMap(lastAgentId -> {
                        // Same rule as the fallback above: a last agent who is no longer active is
                        // replaced by 0.
                        if (lastAgentId != 0L) {
                            return agentService.isLastAgentActive(accountId, lastAgentId)
                                    .map(isActive -> isActive ? lastAgentId : 0L);
                        }
                        return Mono.just(0L);
                    });
        }

      // Luego de obtener agentId final (ya validado)
        return agentIdMono.flatMap(finalAgentId -> {
            // Opens with status open and the payload content as the initial text, passing the
            // request's callback URL and its ignore-init flag. The seventh argument is left null.
            CreateConversationModel convMessageModel = new CreateConversationModel(
                    inboxId,
                    contactId,
                    StatusUtil.ST_CONVERSATION_OPEN,
                    teamId,
                    request.getPayload().getContent(),
                    request.getCallbackUrl(),
                    null,
                    request.getIgnoreInitMessage()
            );

            // The assignee is set only for a real agent id; with 0 the model keeps whatever
            // assignee the constructor gave it.
            if (finalAgentId != 0L) {
                convMessageModel.setAssigneeId(String.valueOf(finalAgentId));
                log.info("AGENTE FINAL ASIGNADO: {}", finalAgentId);
            }

            // 8. Abrir conversación y enviar mensaje inicial
            return conversationService.openNewConversation(convMessageModel, accountId)
                    .flatMap(conversation -> {
                        log.info("NUEVA CONVERSACION CREADA PROCESANDO LOS MENSAJES DE LA CONVERSACION INICIAL");

                        // Procesar mensaje inicial usando estrategias
                        String messageType = request.getPayload().getType();
                        // Here the id comes from the newly opened conversation's getId, unlike
                        // switchMessage, which reads getConversationId from the stored entity.
                        String conversationTsaId = String.valueOf(conversation.getId());

                        MessageRequestDTO messageRequest = MessageRequestDTO.createTsaMessage(
                                accountId,
                                conversationTsaId,
                                request.getPayload().getContent(),
                                request.getPayload().getRepliedMessage(),
                                source
                        );

                        var strategy = messageStrategyFactory.getStrategy(messageType);
                        // thenReturn drops the strategy result, so the caller only learns that a
                        // conversation was opened.
                        return strategy.handle(messageRequest).thenReturn(true);
                    });
        });
    }

    /**
     * Forwards an outbound conversation event to the client's webhook. A resolved conversation
     * gets a closed notice unless the event is the closing rating prompt. A team is required, and
     * the callback URL is then taken from the conversation or looked up. Incoming messages,
     * template updates and deleted-message updates are acknowledged or rejected without
     * forwarding. Otherwise either a text template is sent or the first text-like message is sent
     * together with its attachments.
     */
    @Override
    public Mono<ResponseEntity<String>> sendMessagesToAPI(MessageEvent callback){
        log.info("callback: {}", callback);
        Conversation conversation = callback.getConversation();
        String statusConversation = conversation.getStatus();
        String eventContentType = callback.getContentType() != null ? callback.getContentType(): "";
        String eventContent = callback.getContent() != null ? callback.getContent(): "";

        // Detects the rating prompt sent when a conversation closes, so that it still reaches the
        // client after resolution. Upper-casing makes the match case-insensitive. Example: "Por
        // favor califica esta conversación" upper-cases to a string that starts with the prefix,
        // which stops before the accented letter.
        boolean isCloseConversationEvent =  eventContentType.equalsIgnoreCase("input_csat") && eventContent.toUpperCase().startsWith("POR FAVOR CALIFICA ESTA CONVERSACI");

        // A resolved conversation blocks forwarding. Updates are dropped silently with an empty
        // result; any other event posts the closed-conversation notice into the conversation and
        // answers 400.
        if (!isCloseConversationEvent && statusConversation.equals(StatusUtil.ST_CONVERSATION_RESOLVED)){
            log.error("CONVERSATION RESOLVED");
            if(callback.getEvent().equalsIgnoreCase( "message_updated" )){
                log.info("MESSAGE UPDATED AND CONVERSATION RESOLVED WAS IGNORED");
                return Mono.empty();
            }
            TextMessage message = new TextMessage( StatusUtil.MSG_CONVERSACION_CERRADA, "outgoing", true, "text" );
            return tsaMessageService.sendMessageToTSA( message, String.valueOf(conversation.getId()), String.valueOf(callback.getAccount().getId()) )
                    .thenReturn( ResponseEntity.badRequest().body( "CONVERSATION CLOSED" ) );
        }

        if(isCloseConversationEvent){
            log.info("SENDING END CONVERSATION MESSAGE");
        }

        // The team id is needed for the callback URL lookup below, so an event without a team is
        // rejected up front.
        if(conversation.getMeta().getTeam() == null){
            return Mono.just(ResponseEntity.badRequest().body("{\"error\": \"msg\"}"));
        }

        Long teamId = conversation.getMeta().getTeam().getId();

        // A callback URL stored in the conversation's additional attributes is preferred and
        // spares the two lookups.
        String callbackUrlFromConversation = conversation.getAdditionalAttributes() == null ? null : conversation.getAdditionalAttributes().getCallbackUrl();

        // Fallback chain: team to account, then account and conversation id to the stored URL. If
        // either lookup is empty, nothing is forwarded and the result is empty.
        Mono<String> findCallbackUrl = callbackUrlFromConversation != null ? Mono.just(callbackUrlFromConversation) :
                teamService.findAccountIdByTeamId(teamId)
                        .flatMap(accountId -> {
                            log.info("TEAM ID {} ACCOUNT ID {}", teamId, accountId);
                            return conversationService.findCallbackUrlFromConversationIdAndAccountId(String.valueOf(conversation.getId()), accountId);
                        });


        return findCallbackUrl.flatMap(callbackUrl -> {
            log.info("CALLBACK URL {}", callbackUrl);

            String messageType = callback.getMessageType();
            String eventMessage = callback.getEvent();

            // Incoming messages and edits of templates are acknowledged with 200 and not
            // forwarded, so the client does not receive its own messages back.
            if (messageType.equalsIgnoreCase("incoming") || (messageType.equals("template") && eventMessage.equals("message_updated"))) {
                return Mono.just(ResponseEntity.ok("OK"));
            } else if(eventMessage.equals("message_updated") && callback.getContent() != null && callback.getContent().toUpperCase().contains("ESTE MENSAJE SE HA ELIMINADO")){
                log.info("MENSAJE ELIMINADO IGNORADO {}", callback.getContent());
                return Mono.just(ResponseEntity.badRequest().body("MENSAJE NO ELIMINADO EN EL CLIENTE"));
            }


            // Only text templates are sent from this block; templates of any other content type
            // fall through to the message loop below.
            if (messageType.equals("template")) {

                String templateContentType = callback.getContentType();
                String content = callback.getContent();

                if ("text".equalsIgnoreCase(templateContentType)) {

                    Sender sender = conversation.getMeta().getSender();

                    // The sender identifier is the client's address on the webhook side; without
                    // it nothing can be delivered.
                    if (sender.getIdentifier() == null) {
                        log.error("Identifier is null");
                        return Mono.just(ResponseEntity.badRequest().body("EL NUMERO DE TELEFONO NO EXISTE"));
                    }

                    String identifierClient = sender.getIdentifier();
                    String nickName = sender.getName();

                    // The agent email goes in the last argument, or an empty string when the event
                    // has no sender or no email.
                    RequestMessageModel messageModel = RequestMessageModel.createTextMessage(
                            identifierClient, "message", "text", content, nickName,
                            callback.getSender() != null && callback.getSender().getEmail() != null ? callback.getSender().getEmail() : ""
                    );

                    return sendMessagesToApiService.sendMessageToWebhook(messageModel, callbackUrl)
                            .flatMap(ignore -> Mono.just(ResponseEntity.ok("TEMPLATE MESSAGE SENT")));
                }
            }

            List<MessageDetails> messages = conversation.getMessages();
            Meta meta = conversation.getMeta();

            // No messages yields an empty result rather than an error or an HTTP response.
            if (messages == null || messages.isEmpty()) {
                log.error("NO MESSAGES TO SEND");
                return Mono.empty();
            }

            // The loop returns on the first message whose type is text or input_csat; messages of
            // other types are skipped. Example: [image, text] skips the image and sends only the
            // text and its attachments.
            for (MessageDetails msg : messages) {
                // The reply reference comes from the event itself, so every message in the loop
                // would use the same value.
                Long inReplyMessageid = callback.getContentAttributes() != null ? callback.getContentAttributes().getInReplyTo() : null;

                Sender sender = meta.getSender();
                String userIdentifier = sender.getIdentifier();
                String nickName = sender.getName();

                Long idTsaMessage = msg.getId();

                if (userIdentifier == null) {
                    log.error("Identifier is null");
                    return Mono.just(ResponseEntity.badRequest().body("EL IDENTIFIADOR DEL USUARIO NO EXISTE"));
                }

                String contentType = msg.getContentType();
                String content = msg.getContent();
                List<Attachment> attachments = msg.getAttachments();

                if (contentType.equalsIgnoreCase("text") || contentType.equalsIgnoreCase("input_csat")) {
                    if (content != null) {
                        RequestMessageModel messageModel = RequestMessageModel.createTemplateMessage(
                                userIdentifier, idTsaMessage, inReplyMessageid, "message", "text", content, nickName,
                                callback.getSender() != null && callback.getSender().getEmail() != null ? callback.getSender().getEmail() : ""
                        );

                        // Attachments follow only after the text webhook call has answered. A
                        // message with null content sends its attachments alone.
                        return sendMessagesToApiService.sendMessageToWebhook(messageModel, callbackUrl)
                                .flatMap(ignore -> sendAttachments(userIdentifier, inReplyMessageid, attachments, callbackUrl, nickName, callback.getSender() != null && callback.getSender().getEmail() != null ? callback.getSender().getEmail() : "").then(Mono.just(ResponseEntity.ok().build())));
                    } else {
                        return sendAttachments(userIdentifier, inReplyMessageid, attachments, callbackUrl, nickName, callback.getSender() != null && callback.getSender().getEmail() != null ? callback.getSender().getEmail() : "").then(Mono.just(ResponseEntity.ok().build()));
                    }
                }
            }

            // Reached only when no message has a text-like content type; the result is empty.
            log.error("NO MESSAGES TO SEND");
            return Mono.empty();
        });
    }

    /**
     * Posts a fixed outgoing note asking for a team assignment into the given conversation. The
     * account is resolved from the inbox id; if that lookup is empty, nothing is sent.
     */
    @Override
    public Mono<Void> sendPrivateNotFoundTeamMessage(String inboxId, String conversationId){
        TextMessage textMessage = new TextMessage("Este mensaje no pudo ser enviado, por favor asignarle un equipo antes de reintentarlo", "outgoing", true, "text");

        return teamService.findAccountIdByInboxId(String.valueOf(inboxId))
                .flatMap(accountId -> tsaMessageService.sendMessageToTSA(textMessage, conversationId, accountId).then());
    }



    /**
     * Posts each attachment to the webhook as its own message, concurrently through flatMap, so
     * their order is not guaranteed. A failure is logged and then still propagates, failing the
     * returned Mono. It returns one fixed string once every attachment is done, and a different
     * one when the list is null or empty.
     */
    public Mono<String> sendAttachments(String userIdentifier, Long inReplyMessageid, List<Attachment> attachments, String callbackUrl, String nickName, String agentUsername) {
        if (attachments != null && !attachments.isEmpty()) {
            return Flux.fromIterable(attachments)
                    .flatMap(att -> {

                        Long idTsaMessage = att.getMessageId();

                        // Renames "file" to "document" on the attachment object itself, so callers
                        // holding the list see the changed type.
                        if(att.getFileType().equals( "file" )){
                            att.setFileType( "document" );
                        } else {
                            att.setFileType(att.getFileType());
                        }

                        // Audio is converted first; the value returned by the conversion replaces
                        // {file_id} in the configured download URL, and that URL is what gets
                        // sent.
                        if(att.getFileType().equals("audio") ){
                            return this.fileService.convertAudioFromUrl(att.getDataUrl()).flatMap( audioUrl  -> {

                                String templateUrl = env.getProperty("client.download.files").replace("{file_id}", audioUrl);

                                RequestMessageModel audioMessageModel = RequestMessageModel.createTemplateMessage(userIdentifier, idTsaMessage, inReplyMessageid, "message", "audio", templateUrl, nickName, agentUsername);
                                log.info("AUDIO URL {}", templateUrl);
                                return sendMessagesToApiService.sendMessageToWebhook(audioMessageModel, callbackUrl)
                                        .doOnSuccess(ignore -> log.info("Attachment sent"))
                                        .doOnError(error -> log.error("Failed to send attachment for URL: {}. Error: {}", att.getDataUrl(), error.getMessage()));
                            } );
                        }

                        // Non-audio attachments are sent with their original data URL and the
                        // possibly renamed type.
                        RequestMessageModel messageModel = RequestMessageModel.createTemplateMessage(userIdentifier, idTsaMessage, inReplyMessageid, "message", att.getFileType(), att.getDataUrl(), nickName, agentUsername);
                        return sendMessagesToApiService.sendMessageToWebhook(messageModel, callbackUrl)
                                .doOnSuccess(ignore -> log.info("Attachment sent"))
                                .doOnError(error -> log.error("Failed to send attachment for URL: {}. Error: {}", att.getDataUrl(), error.getMessage()));
                    })
                    .then(Mono.just("TODOS LOS ARCHIVOS PROCESADOS"));
        } else {
            return Mono.just("NO EXISTEN DOCUMENTOS PARA ENVIAR");
        }
    }

    public MessageServiceImpl(final TeamService teamService, final ConversationService conversationService, final SendMessagesToApiService sendMessagesToApiService, final TsaMessageService tsaMessageService, final ContactService contactService, final FileService fileService, final Environment env, final AgentService agentService, final MessageStrategyFactory messageStrategyFactory) {
        this.teamService = teamService;
        this.conversationService = conversationService;
        this.sendMessagesToApiService = sendMessagesToApiService;
        this.tsaMessageService = tsaMessageService;
        this.contactService = contactService;
        this.fileService = fileService;
        this.env = env;
        this.agentService = agentService;
        this.messageStrategyFactory = messageStrategyFactory;
    }
}
