/*
 * Handles webhook events from the agent platform, dispatching on the event field of a Map payload.
 * Contact updates and conversation changes are converted to typed events and saved through
 * ContactService and ConversationService. When a saved conversation has the resolved status, a
 * closing template message is sent to a callback URL. Outgoing message events pass through filters
 * that drop private messages, incoming messages, updated templates and a conversation's opening
 * template; MessageService forwards the rest. processMessageFromWebhook applies the same first
 * filter to an event that is already typed.
 */
package com.welterex.tsa.service.impl;

import com.welterex.client.external.service.SendMessagesToApiService;
import com.welterex.tsa.data.RequestMessageModel;
import com.welterex.tsa.data.conversation.Conversation;
import com.welterex.tsa.data.conversation.Meta;
import com.welterex.tsa.data.conversation.messages.MessageDetails;
import com.welterex.tsa.data.sender.Sender;
import com.welterex.tsa.events.ContactEvent;
import com.welterex.tsa.events.ConversationEvent;
import com.welterex.tsa.events.MessageEvent;
import com.welterex.tsa.models.conversation.ConversationAdditionalAttributes;
import com.welterex.tsa.service.ContactService;
import com.welterex.tsa.service.ConversationService;
import com.welterex.tsa.service.MessageService;
import com.welterex.tsa.service.ThinkAgentService;
import com.welterex.tsa.utils.StatusUtil;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class ThinkAgentServiceImpl implements ThinkAgentService {
    private static final Logger log = LoggerFactory.getLogger(ThinkAgentServiceImpl.class);
    private final ObjectMapper objectMapper;
    private final ContactService contactService;
    private final ConversationService conversationService;

    private final MessageService messageService;

    private final SendMessagesToApiService sendMessagesToApiService;

    @Override
    public Mono<ResponseEntity<String>> processWebhookFromTAS(Object event) {
        log.info("PROCESANDO EL CALLBACK DE TAS");

        // Turns off failure on unknown JSON properties on the injected mapper, so payloads with
        // fields the event classes lack still map.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String jsonString = "";
        try {
            // A body that is not a Map skips all handling and falls through to the plain 200
            // response at the end.
            if (event instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, Object> eventMap = (Map<String, Object>) event;
                String eventType = (String) eventMap.get("event");
                log.warn("EVENT TYPE {}", eventType);
                // A missing event field makes the String switch throw NullPointerException, which
                // the catch below turns into a 400 with body "Error".
                switch (eventType) {
                    case "contact_updated":
                        // convertValue maps the Map straight onto ContactEvent; the 200 is emitted
                        // only after the contact save completes.
                        ContactEvent contactEvent = objectMapper.convertValue(eventMap, ContactEvent.class);
                        return contactService.saveOrUpdateContact(contactEvent, eventType)
                                .then(Mono.just(ResponseEntity.ok().build()));

                    case "conversation_created":
                    case "conversation_updated":
                        // Conversation and message events are serialized back to JSON and read
                        // into their classes; a mapping failure throws here and is answered by the
                        // catch block.
                        jsonString = objectMapper.writeValueAsString(eventMap);
                        ConversationEvent conversationEvent = objectMapper.readValue(jsonString, ConversationEvent.class);

                        return conversationService.saveOrUpdateConversation(conversationEvent, eventType)
                                .flatMap(conversation -> {
                                    // Only a conversation whose event status equals the resolved
                                    // status triggers the closing notification; any other status
                                    // just gets a 200.
                                    if (conversationEvent.getStatus().equals(StatusUtil.ST_CONVERSATION_RESOLVED)) {
                                        log.info("CONVERSATION RESOLVED, SENDING CLOSED NOTIFICATION TO WHATSAPP");
                                        Meta meta = conversationEvent.getMeta();
                                        // Without a sender there is no recipient identifier, so
                                        // the notification is skipped and only the save is
                                        // acknowledged.
                                        if (meta == null || meta.getSender() == null) {
                                            return Mono.just(ResponseEntity.ok().build());
                                        }
                                        Sender sender = meta.getSender();

                                        String identifier = sender.getIdentifier();
                                        String nickName = sender.getName();
                                        String accountId = conversation.getAccountId();
                                        String conversationId = String.valueOf(conversation.getConversationId());
                                        String callbackUrlFromEvent = (conversationEvent.getAdditionalAttributes() != null) ? conversationEvent.getAdditionalAttributes().getCallbackUrl() : null;

                                        // A callback URL carried in the event's additional
                                        // attributes takes precedence; only when it is absent is
                                        // one looked up by conversation id and account id.
                                        Mono<String> getCallbackUrl = (callbackUrlFromEvent != null)
                                                ? Mono.just(callbackUrlFromEvent)
                                                : conversationService.findCallbackUrlFromConversationIdAndAccountId(conversationId, accountId);
                                        return getCallbackUrl.flatMap(callbackUrl -> {
                                            // Builds the template message addressed to the
                                            // sender's identifier, with the sender's name filled
                                            // in as the nickname.
                                            RequestMessageModel messageModel = RequestMessageModel.createTemplateMessage(
                                                    identifier, null, null, "message", "text", "CONVERSACION_CERRADA", nickName, "");
                                            return sendMessagesToApiService
                                                    .sendMessageToWebhook(messageModel, callbackUrl)
                                                    .doOnSuccess(ignore -> log.info("CLOSED NOTIFICATION SENT"))
                                                    .doOnError(e -> log.error("ERROR SENDING CLOSED NOTIFICATION", e));
                                        }).then(Mono.just(ResponseEntity.ok().build()));
                                    }
                                    return Mono.just(ResponseEntity.ok().build());
                                });
                    case "message_updated":
                    case "message_created":
                        jsonString = objectMapper.writeValueAsString(eventMap);

                        MessageEvent messageEvent = objectMapper.readValue(jsonString, MessageEvent.class);

                        String messageType = messageEvent.getMessageType();
                        Boolean isPrivate = messageEvent.getPrivateMessage();
                        Conversation conversation = messageEvent.getConversation();
                        ConversationAdditionalAttributes additionalAttributes = conversation.getAdditionalAttributes();
                        String contentType = messageEvent.getContentType();


                        // && binds tighter than ||, so the skip covers private messages, incoming
                        // messages in any letter case, and template messages only when the event
                        // is message_updated. Skipped events get 200 "OK" and are not forwarded. A
                        // null private flag fails on unboxing and ends in the catch block's 400.
                        if (isPrivate || (messageType.equalsIgnoreCase("incoming")) ||
                                messageType.equals("template") && eventType.equals("message_updated")) {
                            return Mono.just(ResponseEntity.ok("OK"));
                        }
                        if (additionalAttributes != null) {
                            // Only the first message in the conversation's list is compared with
                            // the conversation's creation time.
                            MessageDetails firstMessage = conversation.getMessages().stream()
                                    .findFirst()
                                    .orElse(null);

                            if (firstMessage != null) {
                                // The absolute gap between the two timestamps, in their own units;
                                // for example 1005 and 1002 give 3, which passes the limit of 5
                                // below.
                                long timeDiff = Math.abs(firstMessage.getCreatedAt().intValue() - conversation.getCreatedAt().longValue());
                                // The message is treated as the conversation's opening template
                                // only when all of these hold: the ignore flag is set, it is a
                                // text template, there is no first reply yet, and the timestamps
                                // are at most 5 apart.
                                if (additionalAttributes.getIgnoreInitMessage() != null &&
                                        additionalAttributes.getIgnoreInitMessage() &&
                                        messageType.equals("template") &&
                                        conversation.getFirstReplyCreatedAt() == null &&
                                        contentType.equals("text") &&
                                        timeDiff <= 5
                                ) {
                                    log.info("IGNORANDO MENSAJE DE INICIO DE CONVERSACION");
                                    return Mono.just(ResponseEntity.ok("OK"));
                                }
                            }
                        }
                        // Anything not filtered reaches MessageService, whose response is returned
                        // as is.
                        return messageService.sendMessagesToAPI(messageEvent);

                    default:
                        log.warn("IGNORANDO EVENTO TIPO: {}", eventType);
                        // Unrecognized event types get a 400 with a fixed message body.
                        return Mono.just(ResponseEntity.badRequest().body("Unknown event type"));
                }
            } else System.out.println("no es una isntancia de map");
        } catch (Exception e) {
            // The catch covers only exceptions thrown while building the response chain, such as
            // mapping failures; errors signalled later by the returned Monos are not caught here.
            log.error("EL BODY NO CORRESPONDE AL FORMATO CORRECTO {}", e);
            return Mono.just(ResponseEntity.badRequest().body("Error"));
        }
        return Mono.just(ResponseEntity.ok().build());
    }

    @Override
    public Mono<ResponseEntity<String>> processMessageFromWebhook(MessageEvent messageEvent) {
       String eventType = messageEvent.getEvent();
       String messageType = messageEvent.getMessageType();
       Boolean isPrivate = messageEvent.getPrivateMessage();


       // Same skip rule as the message branch above, without the opening-template check; skipped
       // events get 200 "OK".
       if (isPrivate || (messageType.equalsIgnoreCase("incoming")) ||
               messageType.equals("template") && eventType.equals("message_updated")) {
           return Mono.just(ResponseEntity.ok("OK"));
       }
       return messageService.sendMessagesToAPI(messageEvent);
    }
}
