/*
 * Jackson request body for creating a contact: name, phone number, identifier and a nested
 * custom-attributes object holding an integration value. Null fields are left out when written and
 * unknown JSON fields are ignored when read.
 */
package com.welterex.client.tsa.contact.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Builder
public class CreateContactModel {

    private String name;
    @JsonProperty("phone_number")
    private String phone_number;
    private String identifier;
    /**
     * Maps the camelCase field to the snake_case JSON key.
     */
    @JsonProperty("custom_attributes")
    private CreateContactModel.CustomAttributes customAttributes;

    public CreateContactModel(String name, String phone_number, String identifier, String integration) {
        this.name = name;
        this.phone_number = phone_number;
        this.identifier = identifier;
        // Always builds a new CustomAttributes, so this constructor never leaves customAttributes
        // null, and a null integration still writes an empty custom_attributes object.
        this.customAttributes = new CreateContactModel.CustomAttributes(integration);
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CustomAttributes {
        @JsonProperty("integration")
        private String integration;
    }
}
