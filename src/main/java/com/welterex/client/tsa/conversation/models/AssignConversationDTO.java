/*
 * Carries the assignee and team ids for a conversation assignment, serialized under the JSON keys
 * assignee_id and team_id.
 */
package com.welterex.client.tsa.conversation.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class AssignConversationDTO {
    @JsonProperty("assignee_id")
    private String assigneeId;
    @JsonProperty("team_id")
    private String teamId;
}
