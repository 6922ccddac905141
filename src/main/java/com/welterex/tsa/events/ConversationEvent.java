package com.welterex.tsa.events;

import com.welterex.tsa.data.assignee.Assignee;
import com.welterex.tsa.data.contact.ContactInbox;
import com.welterex.tsa.data.conversation.Meta;
import com.welterex.tsa.models.conversation.ConversationAdditionalAttributes;
import com.welterex.tsa.utils.StatusUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * Conversation create/update event payload.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversationEvent implements Serializable {

    /**
     * Changing this breaks Java deserialization of instances serialized with the current value.
     */
    @Serial
    private static final long serialVersionUID = -5255539909370240182L;

    /**
     * Whether a reply can be sent in this conversation.
     */
    @JsonProperty("can_reply")
    private boolean canReply;

    /**
     * Channel the conversation comes from.
     */
    @JsonProperty("channel")
    private String channel;

    /**
     * {@link ContactInbox} basic contact information.
     */
    @JsonProperty("contact_inbox")
    private ContactInbox contactInbox;

    /**
     * Conversation identifier.
     */
    @JsonProperty("id")
    private Long id;

    /**
     * The inbox identifier.
     */
    @JsonProperty("inbox_id")
    private Long inboxId;

    @JsonProperty("meta")
    private Meta meta;

    /**
     * Person the conversation is assigned to.
     */
    @JsonProperty("assignee")
    private Assignee assignee;

    @JsonProperty("hmac_verified")
    private boolean hmacVerified;

    /**
     * Represents the state of the conversation.
     */
    @JsonProperty("status")
    private String status;

    @JsonProperty("custom_attributes")
    private Map<String, Object> customAttributes;

    @JsonProperty("additional_attributes")
    private ConversationAdditionalAttributes additionalAttributes;

    /**
     * Number of unread messages in the conversation.
     */
    @JsonProperty("unread_count")
    private int unreadCount;

    /**
     * Primitive long, so a missing JSON value reads as 0 and is always written despite NON_NULL.
     */
    @JsonProperty("waiting_since")
    private long waitingSince;

    /**
     * Last time an agent saw the conversation.
     */
    @JsonProperty("agent_last_seen_at")
    private long agentLastSeenAt;

    /**
     * Last time the contact saw the conversation.
     */
    @JsonProperty("contact_last_seen_at")
    private long contactLastSeenAt;

    /**
     * Time of the latest conversation activity.
     */
    @JsonProperty("last_activity_at")
    private long lastActivityAt;

    @JsonProperty("timestamp")
    private long timestamp;

    /**
     * The creation time of the conversation.
     */
    @JsonProperty("created_at")
    private long createdAt;
    @JsonProperty("event")
    private String event;

    /**
     * Time of the first reply in the conversation.
     */
    @JsonProperty("first_reply_created_at")
    private LocalDateTime firstReplyCreatedAt;

    /**
     * Labels attached to the conversation.
     */
    @JsonProperty("labels")
    private List<String> labels;

    /**
     * Each entry maps attribute names to a change map; hasStateChanged checks only for the status
     * key.
     */
    @JsonProperty("changed_attributes")
    private List<Map<String, Map<String, Object>>> changedAttributes;

    public String getLabelsAsString() {
        // Joins labels with commas, so ["a", "b"] becomes "a,b". A null or empty list gives an
        // empty string.
        return this.labels != null && !this.labels.isEmpty() ? String.join(",", this.labels) : "";
    }

    /**
     * Returns false when the given label is the only label of a conversation that is not resolved.
     */
    public boolean validateConversationTaggedByMetaAndNeedsContinue(String conversationTaggedByMeta) {
        // A null labels list always lets the conversation continue.
        if(this.labels != null) {
            // Throws NullPointerException when status is null and exactly one label is present;
            // with two or more labels the status is never read.
            if(this.labels.size() == 1 && !this.status.equals(StatusUtil.ST_CONVERSATION_RESOLVED)) {
                return !this.labels.contains(conversationTaggedByMeta);
            }
            return true;
        }
        return true;
    }

    /**
     * True only when some entry of changed_attributes has a status key. A null list gives false,
     * and a null entry would throw.
     */
    public boolean hasStateChanged() {
        if(this.changedAttributes == null) {
            return false;
        }
        for (Map<String, Map<String, Object>> change : this.changedAttributes) {
            if (change.containsKey("status")) {
                return true;
            }
        }
        return false;
    }
}
