package com.welterex.tsa.events;

import com.welterex.client.tsa.contact.models.CreateContactModel;
import com.welterex.tsa.data.account.Account;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * The contact_updated webhook of TSA.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactEvent {

    @JsonProperty("id")
    private Long id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("phone_number")
    private String phoneNumber;

    @JsonProperty("identifier")
    private String identifier;

    @JsonProperty("custom_attributes")
    private CreateContactModel.CustomAttributes customAttributes;

    @JsonProperty("account")
    private Account account;
}
