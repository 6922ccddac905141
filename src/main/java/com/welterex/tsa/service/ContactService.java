/*
 * Declares contact operations for an account. A local contact can be saved or updated from a
 * webhook event or from an API payload. Ids can be mapped from an identifier to the TSA id, from
 * the TSA id to the local contact id, and from the contact back to its identifier.
 */
package com.welterex.tsa.service;

import com.welterex.client.tsa.contact.models.PayloadFindContactById;
import com.welterex.tsa.entity.TContact;
import com.welterex.tsa.events.ContactEvent;

import reactor.core.publisher.Mono;

public interface ContactService {

    Mono<TContact> saveOrUpdateContact(ContactEvent contactEvent, String event);
    Mono<Long> findIdTsaByIdentifier(String name, String identifier, String integration, String accountId);
    Mono<Long> findIdContactByIdTsa(Long idTsa, String accountId);
    Mono<TContact> saveOrUpdateContactFromApiConversation(PayloadFindContactById response, String accountId);

    Mono<String> findIdentifierByContactIdAndAccountId(Long contactId, String accountId);

}
