/*
 * One entry of the unassigned list payload: the conversation id and its meta block.
 */
package com.welterex.client.tsa.conversation.models.ConversationsNotAssigned;

import com.welterex.tsa.data.conversation.Meta;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversationPayload {

    private Long id;
    private Meta meta;
}
