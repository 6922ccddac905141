/*
 * Holds a short conversation summary read from JSON: the assignee id, the unread count, the last
 * activity time and the linked contact inbox.
 */
package com.welterex.tsa.data.conversation;

import com.welterex.tsa.data.contact.ContactInbox;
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
public class ConversationDetails {
  @JsonProperty("assignee_id")
  private Integer assigneeId;

  @JsonProperty("unread_count")
  private Integer unreadCount;

  /**
   * This is an Integer here but a Long in Conversation, so the two values cannot be assigned to
   * each other directly.
   */
  @JsonProperty("last_activity_at")
  private Integer lastActivityAt;

  @JsonProperty("contact_inbox")
  private ContactInbox contactInbox;
}
