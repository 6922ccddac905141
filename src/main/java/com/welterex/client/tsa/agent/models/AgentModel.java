package com.welterex.client.tsa.agent.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * One agent of the TSA agents list. The id is kept as text.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentModel {

    @JsonProperty("id")
    private String id;

    @JsonProperty("email")
    private String email;

    @JsonProperty("availability_status")
    private String availabilityStatus;
}
