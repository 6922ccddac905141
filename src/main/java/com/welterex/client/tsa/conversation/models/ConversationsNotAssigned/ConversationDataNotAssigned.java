package com.welterex.client.tsa.conversation.models.ConversationsNotAssigned;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * The TSA list of unassigned conversations: data.meta holds the counts, data.payload the
 * conversations.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversationDataNotAssigned {

    private ConversationsData data;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ConversationsData {
        private ConvMetaNotAssigned meta;
        private List<ConversationPayload> payload;
    }
}
