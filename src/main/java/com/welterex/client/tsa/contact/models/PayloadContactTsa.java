/*
 * Holds one TSA contact as Jackson reads it from search and lookup replies, mapping snake_case
 * JSON names onto the fields and skipping unknown ones.
 */
package com.welterex.client.tsa.contact.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * A TSA contact as the contact search and lookup return it.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayloadContactTsa {

    @JsonProperty("id")
    private Long id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("phone_number")
    private String phoneNumber;

    @JsonProperty("identifier")
    private String identifier;

    /**
     * Shares its type with the custom attributes of the create model.
     */
    @JsonProperty("custom_attributes")
    private CreateContactModel.CustomAttributes customAttributes;
}
