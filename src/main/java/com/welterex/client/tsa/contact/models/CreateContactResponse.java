/*
 * Maps the TSA reply to a contact create: Jackson reads payload.contact into a PayloadContactTsa
 * and skips any other field.
 */
package com.welterex.client.tsa.contact.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * TSA answers a contact create with payload.contact.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateContactResponse {

    private Payload payload;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Payload {
        private PayloadContactTsa contact;
    }
}
