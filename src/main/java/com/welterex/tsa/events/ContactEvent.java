/*
 * Reads the contact_updated body into the inherited contact fields plus an account, skipping
 * unknown fields; toString includes the parent fields through callSuper.
 */
package com.welterex.tsa.events;

import com.welterex.client.tsa.contact.models.PayloadContactTsa;
import com.welterex.tsa.data.account.Account;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The contact_updated webhook of TSA: the contact and its account.
 */
@Getter
@Setter
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactEvent extends PayloadContactTsa {

    @JsonProperty("account")
    private Account account;
}
