/*
 * Declares the contact operations of the remote API: fetch by numeric id, find the single contact
 * whose identifier equals a given value, and create a contact. Each one is scoped to an account id
 * and returns a Mono.
 */
package com.welterex.client.tsa.contact.service;

import com.welterex.client.tsa.contact.models.CreateContactModel;
import com.welterex.client.tsa.contact.models.CreateContactResponse;
import com.welterex.client.tsa.contact.models.PayloadContactTsa;
import com.welterex.client.tsa.contact.models.PayloadFindContactById;

import reactor.core.publisher.Mono;

public interface TsaContactApiService {
    Mono<PayloadFindContactById> getContactById(Long contactId, String accountId);
    Mono<PayloadContactTsa> getContactByParam(String identifier, String accountId);
    Mono<CreateContactResponse> createNewContact(CreateContactModel contact, String accountId);
}
