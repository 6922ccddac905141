/*
 * Jackson maps the snake_case JSON count fields onto these Integer properties, which stay null
 * when absent; Lombok generates accessors, equals, hashCode and toString.
 */
package com.welterex.client.tsa.conversation.models.ConversationsNotAssigned;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ConvMetaNotAssigned {

    @JsonProperty("mine_count")
    private Integer mineCount;

    @JsonProperty("assigned_count")
    private Integer assignedCount;

    @JsonProperty("unassigned_count")
    private Integer unassignedCount;

    @JsonProperty("all_count")
    private Integer allCount;

}
