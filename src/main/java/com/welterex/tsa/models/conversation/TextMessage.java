/*
 * Holds one text message for Jackson JSON mapping, with Lombok generating accessors, equality and
 * both constructors; unknown incoming keys are ignored.
 */
package com.welterex.tsa.models.conversation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
public class TextMessage {
  @JsonProperty("content")
  private String content;

  @JsonProperty("message_type")
  private String messageType;

  /**
   * Primitive, so it reads as false when the key is absent and is always written, because the
   * non-null rule skips only null fields.
   */
  @JsonProperty("private")
  private boolean isPrivate;

  @JsonProperty("content_type")
  private String contentType;
}
