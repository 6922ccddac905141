/*
 * Holds the extra attributes sent with a new conversation; null fields are left out of the JSON
 * and unknown incoming keys are ignored.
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
public class ConversationAdditionalAttributes {

    /**
     * Lombok's all-args constructor takes the fields in declaration order: callbackUrl,
     * conversacion, ignoreInitMessage.
     */
    @JsonProperty("callbackUrl")
    private String callbackUrl;
    private String conversacion;
    private Boolean ignoreInitMessage;
}
