/*
 * Reads one conversation message with its attachments. Jackson skips unknown fields and omits
 * nulls when writing.
 */
package com.welterex.tsa.data.conversation.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One message of a conversation; created_at is a Unix time in seconds.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageDetails {

    @JsonProperty("id")
    private Long id;

    @JsonProperty("content")
    private String content;

    @JsonProperty("content_type")
    private String contentType;

    /**
     * Whole seconds since the epoch: a value of 1700000000 needs Instant.ofEpochSecond, not
     * ofEpochMilli.
     */
    @JsonProperty("created_at")
    private Long createdAt;

    @JsonProperty("attachments")
    private List<Attachment> attachments;
}
