/*
 * Holds one incoming message event read from JSON, binding each snake_case key to a typed field
 * through its property name. Lombok generates the accessors, equality and both constructors, and
 * the class carries no logic of its own. Nested objects such as account, conversation, inbox and
 * sender map to their own data types, and attachments map to a list of Attachment.
 */
package com.welterex.tsa.events;

import com.welterex.tsa.data.account.Account;
import com.welterex.tsa.data.conversation.Conversation;
import com.welterex.tsa.data.conversation.messages.Attachment;
import com.welterex.tsa.data.conversation.messages.ContentAttributes;
import com.welterex.tsa.data.inbox.Inbox;
import com.welterex.tsa.data.sender.Sender;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * Unknown JSON keys are skipped rather than failing deserialization, and null fields are left out
 * when the object is written back to JSON.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageEvent {

    @JsonProperty("account")
    private Account account;
    /**
     * Values stay as whatever Jackson builds for untyped JSON, so callers must cast them
     * themselves.
     */
    @JsonProperty("additional_attributes")
    private Map<String, Object> additionalAttributes;
    @JsonProperty("content_attributes")
    private ContentAttributes contentAttributes;
    @JsonProperty("content_type")
    private String contentType;
    @JsonProperty("content")
    private String content;
    @JsonProperty("conversation")
    private Conversation conversation;
    /**
     * Kept as the raw string from the payload, so no date parsing or format check happens here.
     */
    @JsonProperty("created_at")
    private String createdAt;
    @JsonProperty("id")
    private Long id;
    @JsonProperty("inbox")
    private Inbox inbox;
    @JsonProperty("message_type")
    private String messageType;
    /**
     * The JSON key is a reserved word in Java, so the field takes another name and the annotation
     * maps it back.
     */
    @JsonProperty("private")
    private Boolean privateMessage;
    @JsonProperty("sender")
    private Sender sender;
    @JsonProperty("source_id")
    private String sourceId;
    @JsonProperty("attachments")
    private List<Attachment> attachments;
    @JsonProperty("event")
    private String event;
}
