/*
 * Jackson maps the created message's id, content, message and content types, and conversation id.
 * Unknown fields are skipped, and null ones are omitted when the object is written back out.
 */
package com.welterex.tsa.data.conversation.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * What TSA answers when a message is created.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallbackTsaMessage {

    @JsonProperty("id")
    private Long id;

    @JsonProperty("content")
    private String content;

    @JsonProperty("message_type")
    private String messageType;

    @JsonProperty("content_type")
    private String contentType;

    @JsonProperty("conversation_id")
    private Long conversationId;
}
