/*
 * Builds the JSON body for creating a conversation: the custom constructor fills the inbox,
 * contact, status and team, then gives both the additional_attributes and custom_attributes keys
 * their own ConversationAdditionalAttributes with the same three values. Null fields are dropped
 * on output, so an assignee left unset is not sent.
 */
package com.welterex.tsa.models.conversation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CreateConversationModel {

    @JsonProperty("inbox_id")
    private String inboxId;

    @JsonProperty("contact_id")
    private Long contactId;

    @JsonProperty("status")
    private String status;

    @JsonProperty("assignee_id")
    private String assigneeId;

    @JsonProperty("team_id")
    private Long teamId;

    @JsonProperty("additional_attributes")
    private ConversationAdditionalAttributes additionalAttributes;

    @JsonProperty("custom_attributes")
    private ConversationAdditionalAttributes customAttributes;

    public CreateConversationModel(
            String inboxId, Long contactId, String status,
            Long teamId, String message, String callbackUrl,
            String LHIAMindIdentifier, Boolean ignoreInitMessage
    )

    {
        this.inboxId = inboxId;
        this.contactId = contactId;
        this.status = status;
        this.teamId = teamId;
        // Arguments follow that class's field order, so LHIAMindIdentifier lands in its
        // conversacion field.
        this.additionalAttributes = new ConversationAdditionalAttributes(
                callbackUrl,
                LHIAMindIdentifier,
                ignoreInitMessage
        );
        // A separate instance rather than the same reference, so a later change to one attribute
        // object does not show in the other.
        this.customAttributes = new ConversationAdditionalAttributes(
                callbackUrl,
                LHIAMindIdentifier,
                ignoreInitMessage
        );
    }
}
