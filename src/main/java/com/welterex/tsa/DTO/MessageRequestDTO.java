package com.welterex.tsa.DTO;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * What a message strategy needs to send one client message into a TSA conversation.
 */
@Getter
@ToString
@AllArgsConstructor(staticName = "createTsaMessage")
public class MessageRequestDTO {

    private String accountId;
    private String conversationId;
    private String content;
    private String repliedMessageContent;
    private String sourceIdentifier;
}
