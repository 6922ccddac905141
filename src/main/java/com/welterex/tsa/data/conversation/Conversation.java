/*
 * Maps one conversation JSON object to Java and back with Jackson, matching each field to its
 * snake_case key. Unknown keys are skipped when reading and null fields are dropped when writing.
 * Lombok supplies accessors, equality, toString and both constructors; the no-args one lets
 * Jackson create an instance before it sets the fields.
 */
package com.welterex.tsa.data.conversation;

import com.welterex.tsa.data.conversation.messages.MessageDetails;
import com.welterex.tsa.models.conversation.ConversationAdditionalAttributes;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This class represents a conversation with a contact.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Conversation {
  /**
   * Field order fixes the parameter order of the generated all-args constructor, so moving or
   * adding a field changes that constructor's signature.
   */
  @JsonProperty("additional_attributes")
  private ConversationAdditionalAttributes additionalAttributes;

  @JsonProperty("can_reply")
  private Boolean canReply;

  @JsonProperty("channel")
  private String channel;

  @JsonProperty("id")
  private Long id;

  @JsonProperty("inbox_id")
  private Long inboxId;

  @JsonProperty("messages")
  private List<MessageDetails> messages;

  @JsonProperty("labels")
  private List<String> labels;

  @JsonProperty("meta")
  private Meta meta;

  @JsonProperty("status")
  private String status;

  /**
   * Jackson fills this with plain values such as String, Integer, List or Map, so readers must
   * check a value's type before casting it.
   */
  @JsonProperty("custom_attributes")
  private Map<String, Object> customAttributes;

  @JsonProperty("snoozed_until")
  private String snoozedUntil;

  /**
   * Wrapper types such as Integer and Long keep an absent key as null, so it is left out on output
   * instead of being written as zero.
   */
  @JsonProperty("unread_count")
  private Integer unreadCount;

  @JsonProperty("first_reply_created_at")
  private String firstReplyCreatedAt;

  @JsonProperty("priority")
  private String priority;

  @JsonProperty("waiting_since")
  private Long waitingSince;

  @JsonProperty("agent_last_seen_at")
  private Long agentLastSeenAt;

  @JsonProperty("contact_last_seen_at")
  private Long contactLastSeenAt;

  @JsonProperty("last_activity_at")
  private Long lastActivityAt;

  @JsonProperty("timestamp")
  private Long timestamp;

  @JsonProperty("created_at")
  private Long createdAt;
}
