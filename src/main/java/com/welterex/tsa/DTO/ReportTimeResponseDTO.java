/*
 * Carries one conversation's response-time figures for reporting: creation, first-message and
 * first-reply times as strings, the wait in seconds, plus agent, contact, team, channel, status
 * and sync details.
 */
package com.welterex.tsa.DTO;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportTimeResponseDTO {

    private Long conversationId;
    private String createdAt;
    private String firstMessageAt;
    private String firstReplyAt;
    private Long responseTimeSeconds;
    private Long agentId;
    private Long contactId;
    private String dayOfWeek;
    private String channel;
    private Long teamId;
    private String teamName;
    private String status;
    private String lastSyncedAt;
}
