/*
 * Carries a message's content attributes as a Jackson-bound object holding one nullable id, which
 * is left out of written JSON when null.
 */
package com.welterex.tsa.data.conversation.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude (JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties (ignoreUnknown = true)
public class ContentAttributes {
    private Long inReplyTo;

    // The getter and setter both bind the snake_case key in_reply_to, and unknown sibling keys are
    // ignored on read.
    @JsonProperty ("in_reply_to")
    public Long getInReplyTo() {
        return inReplyTo;
    }

    @JsonProperty ("in_reply_to")
    public void setInReplyTo(Long inReplyTo) {
        this.inReplyTo = inReplyTo;
    }
}
