/*
 * Binds a webhook's snake_case JSON message event to Java fields through Jackson, with nested
 * account, conversation, inbox, sender and attachment objects. Unknown JSON keys are skipped when
 * reading, and null fields are left out when writing.
 */
package com.welterex.tsa.data;

import com.welterex.tsa.data.account.Account;
import com.welterex.tsa.data.conversation.Conversation;
import com.welterex.tsa.data.conversation.messages.Attachment;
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

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)

@Data
@AllArgsConstructor
@NoArgsConstructor
public class WebHookTSAResponse {

    @JsonProperty("account")
    private Account account;

    /**
     * Free-form attribute objects stay untyped maps, so any nested keys pass through without a
     * fixed schema.
     */
    @JsonProperty("additional_attributes")
    private Map<String, Object> additionalAttributes;

    @JsonProperty("content_attributes")
    private Map<String, Object> contentAttributes;

    @JsonProperty("content_type")
    private String contentType;

    @JsonProperty("content")
    private String content;

    @JsonProperty("conversation")
    private Conversation conversation;

    /**
     * Kept as the raw JSON string; no date parsing happens here.
     */
    @JsonProperty("created_at")
    private String createdAt;

    @JsonProperty("id")
    private Integer id;

    @JsonProperty("inbox")
    private Inbox inbox;

    @JsonProperty("message_type")
    private String messageType;

    /**
     * "private" is a Java keyword, so that JSON key binds to privateMessage instead.
     */
    @JsonProperty("private")
    private Boolean privateMessage;

    @JsonProperty("sender")
    private Sender sender;

    @JsonProperty("source_id")
    private String sourceId;

    @JsonProperty("attachments")
    private List<Attachment> attachments;

    /**
     * Plain string, so any event name is accepted without validation.
     */
    @JsonProperty("event")
    private String event;

}
