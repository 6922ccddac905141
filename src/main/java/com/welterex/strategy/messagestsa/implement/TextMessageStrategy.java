/*
 * Turns a text request into an incoming, non-private TextMessage and sends it to the request's
 * conversation and account through TsaMessageService, returning the callback Mono.
 */
package com.welterex.strategy.messagestsa.implement;

import com.welterex.client.tsa.message.service.TsaMessageService;
import com.welterex.strategy.messagestsa.MessageTsaStrategy;
import com.welterex.tsa.DTO.MessageRequestDTO;
import com.welterex.tsa.data.conversation.messages.CallbackTsaMessage;
import com.welterex.tsa.models.conversation.TextMessage;
import com.welterex.tsa.utils.TemplateMessage;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class TextMessageStrategy implements MessageTsaStrategy {

    private final TsaMessageService messageSenderService;

    public TextMessageStrategy(TsaMessageService messageSenderService) {
        this.messageSenderService = messageSenderService;
    }

    @Override
    public String getType() {
        return "text";
    }

    @Override
    public Mono<CallbackTsaMessage> handle(MessageRequestDTO request) {
        boolean hasRepliedMessage = request.getRepliedMessageContent() != null;

        // With a reply present, the template combines the quoted reply and the new content;
        // otherwise the content is sent as it is.
        String newMessage = hasRepliedMessage ? TemplateMessage.messageBuilded(request.getRepliedMessageContent(), request.getContent()) : request.getContent();


        // Every field is fixed except content, so only the text varies between calls.
        TextMessage textMessage = new TextMessage();
        textMessage.setMessageType("incoming");
        textMessage.setContent(newMessage);
        textMessage.setPrivate(false);
        textMessage.setContentType("text");

        return messageSenderService.sendMessageToTSA(textMessage, request.getConversationId(), request.getAccountId());
    }
}
