/*
 * Carries the meta block nested in a conversation: the sender, the assignee, the team, the channel
 * and an HMAC verification flag.
 */
package com.welterex.tsa.data.conversation;

import com.welterex.tsa.data.sender.Sender;
import com.welterex.tsa.data.team.Team;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Meta{

  @JsonProperty("sender")
  private Sender sender;

  @JsonProperty("channel")
  private String channel;

  /**
   * The assignee reuses the Sender type, so both are read from the same JSON shape.
   */
  @JsonProperty("assignee")
  private Sender assignee;

  @JsonProperty("team")
  private Team team;

  @JsonProperty("hmac_verified")
  private Boolean hmacVerified;
  
}
