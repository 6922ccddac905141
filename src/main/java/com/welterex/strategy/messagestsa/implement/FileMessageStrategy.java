/*
 * Handles messages of type "file". It resolves an access token from the message source, downloads
 * the referenced file through FileService with that token, then forwards the download as a
 * multipart message into the request's conversation and account. Any reply context becomes the
 * caption. The download and send run inside the returned Mono, while the token lookup and the
 * caption are computed as soon as handle is called.
 */
package com.welterex.strategy.messagestsa.implement;

import com.welterex.client.tsa.message.service.TsaMessageService;
import com.welterex.strategy.messagestsa.MessageTsaStrategy;
import com.welterex.tsa.DTO.MessageRequestDTO;
import com.welterex.tsa.data.conversation.messages.CallbackTsaMessage;
import com.welterex.tsa.service.FileService;
import com.welterex.tsa.utils.TemplateMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class FileMessageStrategy implements MessageTsaStrategy {

    private static final Logger log = LoggerFactory.getLogger(FileMessageStrategy.class);
    private final TsaMessageService messageSenderService;
    private final FileService fileService;
    private final Environment env;

    public FileMessageStrategy(TsaMessageService messageSenderService, FileService fileService, Environment env) {
        this.messageSenderService = messageSenderService;
        this.fileService = fileService;
        this.env = env;
    }

    @Override
    public String getType() {
        return "file";
    }

    @Override
    public Mono<CallbackTsaMessage> handle(MessageRequestDTO request) {
        // Passing an empty body to the template yields a caption holding only the quoted reply;
        // without a reply the caption stays null.
        String caption = (request.getRepliedMessageContent() != null) ? TemplateMessage.messageBuilded(request.getRepliedMessageContent(), "") : null;
        String token = getTokenBySourceMessage(request.getSourceIdentifier());
        return fileService.downloadFilesFromMeta(request.getContent(), "", token)
                .flatMap(fileDownloadMeta -> messageSenderService.sendMultipartMessageToTSA(fileDownloadMeta, String.valueOf(request.getConversationId()), caption, request.getAccountId()));
    }

    private String getTokenBySourceMessage(String source) {
        if(source==null || source.isEmpty()) {
            log.warn("SOURCE IS NULL OR EMPTY, USING DEFAULT TOKEN");
            return null;
        }
        // Lowercasing lets the three known sources match regardless of case, so "MTPWR-WhatsApp"
        // reads whatsapp.token.
        return switch (source.toLowerCase()) {
            case "marci-whatsapp" -> env.getProperty("marci.whatsapp.token");
            case "mtpwr-whatsapp" -> env.getProperty("whatsapp.token");
            case "tws-whatsapp" -> env.getProperty("tws.pruebas.whatsapp.token");
            // Any other source is used unchanged, not lowercased, as a property key itself; a
            // missing property yields a null token.
            default -> {
                String resultDefault = env.getProperty(source);
                yield resultDefault;
            }
        };
    }
}
