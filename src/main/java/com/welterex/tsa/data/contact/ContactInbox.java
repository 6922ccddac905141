/*
 * Maps one JSON object with snake_case keys onto camelCase fields through Jackson, while Lombok
 * generates the getters, setters, equality and both constructors.
 */
package com.welterex.tsa.data.contact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Contact inbox data class
 * Represents inbox information attached to a contact
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContactInbox {
    @JsonProperty("id")
    private Long id;
    
    @JsonProperty("contact_id")
    private Long contactId;
    
    @JsonProperty("inbox_id")
    private Integer inboxId;
    
    @JsonProperty("source_id")
    private String sourceId;
    
    /**
     * Both timestamps stay raw strings, so no date format is checked or parsed here.
     */
    @JsonProperty("created_at")
    private String createdAt;
    
    @JsonProperty("updated_at")
    private String updatedAt;
    
    /**
     * The Boolean wrapper lets a missing key stay null and be omitted on output instead of
     * becoming false.
     */
    @JsonProperty("hmac_verified")
    private Boolean hmacVerified;
    
    @JsonProperty("pubsub_token")
    private String pubsubToken;
}
