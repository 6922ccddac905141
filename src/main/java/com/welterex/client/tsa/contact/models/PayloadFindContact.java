/*
 * Wraps the contact search reply, whose payload is a list of matching contacts.
 */
package com.welterex.client.tsa.contact.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayloadFindContact {

    private List<PayloadContactTsa> payload;
}
