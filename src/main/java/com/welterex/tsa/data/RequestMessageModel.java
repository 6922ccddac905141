package com.welterex.tsa.data;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Every constraint here is checked only when the model is validated. The factories never set
 * callbackUrl, channel or ignoreInitMessage, so those must be filled before a factory-built model
 * can pass validation.
 */
@NoArgsConstructor
@Data
public class RequestMessageModel {

    /**
     * NotBlank rejects null and whitespace-only values. Size then counts characters, so "abcd"
     * fails and "abcde" passes.
     */
    @NotBlank(message = "El ID no puede estar vacío")
    @Size(min = 5, max = 50, message = "El ID debe tener entre 5 y 50 caracteres")
    private String id;

    @NotBlank(message = "El callbackUrl no puede estar vacío")
    @Pattern(regexp = "^(http|https|lb)://.*$", message = "El callbackUrl debe ser una URL válida o una ruta interna con lb://")
    private String callbackUrl;

    @NotBlank(message = "El tipo no puede estar vacío")
    private String type;

    @NotBlank(message = "El canal no puede estar vacío")
    private String channel;

    @NotBlank(message = "El nick no puede estar vacío")
    private String nick;

    /**
     * Boxed, so null is a third state distinct from false. No constraint applies.
     */
    private Boolean ignoreInitMessage;

    /**
     * Valid cascades into Payload. Without it, an empty payload type or content would pass.
     */
    @NotNull(message = "El payload no puede ser nulo")
    @Valid
    private Payload payload;

    private String agentUsername = null;

    /**
     * Static factory method to create a RequestMessageModel
     * @param id the id of the model
     * @param idTsaMessage the id of the message
     * @param idTsaMessageReplied the id of the message that is being replied to
     * @param type the type of the message
     * @param messageType the type of the message
     * @param content the content of the message
     * @param repliedMessage the message that is being replied to
     * @param nick the nick of the message
     * @param agentUsername the username of the agent that is creating the message
     * @return a RequestMessageModel
     */
    public static RequestMessageModel createFullMessage(String id, Long idTsaMessage, Long idTsaMessageReplied,
                                                         String type, String messageType, String content,
                                                         String repliedMessage, String nick, String agentUsername) {
        // The messageType argument becomes Payload.type, while type stays on the outer model.
        Payload payload = new Payload(idTsaMessage, idTsaMessageReplied, messageType, content, repliedMessage);
        return new RequestMessageModel(id, type, nick, payload, agentUsername);
    }

    /**
     * Private constructor used by the static factory methods
     * @param id the id of the model
     * @param type the type of the message
     * @param nick the nick of the message
     * @param payload the payload of the message
     * @param agentUsername the username of the agent that is creating the message
     */
    private RequestMessageModel(String id, String type, String nick, Payload payload,String agentUsername) {
        this.id = id;
        this.type = type;
        this.nick = nick;
        this.payload = payload;
        this.agentUsername = agentUsername;
    }

    /**
     * Static factory method to create a text message
     * @param id the id of the model
     * @param type the type of the message
     * @param messageType the type of the message
     * @param content the content of the message
     * @param nick the nick of the message
     * @param agentUsername the username of the agent that is creating the message
     * @return a RequestMessageModel
     */
    public static RequestMessageModel createTextMessage(String id, String type, String messageType, String content,
                                                        String nick, String agentUsername) {
        // A text message carries neither message ids nor repliedMessage.
        Payload payload = new Payload(null, null, messageType, content, null);
        return new RequestMessageModel(id, type, nick, payload, agentUsername);
    }

    /**
     * Static factory method to create a template message
     * @param id the id of the model
     * @param idTsaMessage the id of the message
     * @param idTsaMessageReplied the id of the message that is being replied to
     * @param type the type of the message
     * @param messageType the type of the message
     * @param content the content of the message
     * @param nick the nick of the message
     * @param agentUsername the username of the agent that is creating the message
     * @return a RequestMessageModel
     */
    public static RequestMessageModel createTemplateMessage(String id, Long idTsaMessage, Long idTsaMessageReplied,
                                                            String type, String messageType, String content,
                                                            String nick, String agentUsername) {
        // A template keeps both ids but never a repliedMessage.
        Payload payload = new Payload(idTsaMessage, idTsaMessageReplied, messageType, content, null);
        return new RequestMessageModel(id, type, nick, payload, agentUsername);
    }

    /**
     * The factories call the generated constructor positionally in field order. Swapping type and
     * content still compiles, since both are String, but silently exchanges them.
     */
    @Data
    @AllArgsConstructor(access = lombok.AccessLevel.PUBLIC)
    @NoArgsConstructor
    public static class Payload {

        private Long idTsaMessage;
        private Long idTsaMessageReplied;

        @NotBlank(message = "El tipo de payload no puede estar vacío")
        private String type;

        @NotBlank(message = "El contenido no puede estar vacío")
        private String content;

        private String repliedMessage;
    }
}
