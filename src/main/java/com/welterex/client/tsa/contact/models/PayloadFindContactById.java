/*
 * Wraps the contact lookup reply, whose payload is the single contact found.
 */
package com.welterex.client.tsa.contact.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayloadFindContactById {

    private PayloadContactTsa payload;
}
