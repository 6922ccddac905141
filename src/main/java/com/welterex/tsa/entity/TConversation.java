/*
 * Row of t_conversation that links a TSA conversation id to the local t_contact id, with agent,
 * inbox, team, status and timing columns.
 */
package com.welterex.tsa.entity;

import java.time.LocalDateTime;

import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Table("t_conversation")
public class TConversation {

    @Id
    private Long id;
    private Long conversationId;
    private Long agentId;
    private Long inboxId;
    private Long teamId;
    private Long contactId;
    private String accountId;
    private String status;
    private String callbackUrl;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime firstReplyCreatedAt;
    /**
     * Stored as a boolean column; AssignmentAndClosingTest counts rows where it is true after an
     * auto-close run.
     */
    private Boolean notifiedTsaActions;
}
