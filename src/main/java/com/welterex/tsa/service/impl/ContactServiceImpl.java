/*
 * Keeps a local contact table in step with the contacts held by the TSA contact API, and resolves
 * ids through a cache, then the database, then the API. findIdTsaByIdentifier checks the cache
 * first, then the local row. If both are empty, it looks the identifier up on the API and creates
 * the contact there when it is absent. Every id found below the cache level is written back to the
 * cache. Webhook events and API payloads both go through saveContact, which updates the row for a
 * TSA id or inserts a new one.
 */
package com.welterex.tsa.service.impl;

import com.welterex.cache.ContactCacheService;
import com.welterex.client.tsa.contact.models.CreateContactModel;
import com.welterex.client.tsa.contact.models.CreateContactResponse;
import com.welterex.client.tsa.contact.models.PayloadFindContactById;
import com.welterex.client.tsa.contact.service.TsaContactApiService;
import com.welterex.tsa.entity.TContact;
import com.welterex.tsa.events.ContactEvent;
import com.welterex.tsa.repository.ContactDAO;
import com.welterex.tsa.service.ContactService;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class ContactServiceImpl implements ContactService {

    private static final Logger log = LoggerFactory.getLogger(ContactServiceImpl.class);
    private final ContactCacheService contactCacheService;
    private final ContactDAO contactDAO;
    private final TsaContactApiService tsaContactApiService;

    @Override
    public Mono<Long> findIdTsaByIdentifier(String name, String identifier, String integration, String accountId) {
        // Each fallback runs only if the step before it completes empty, and an id found in the
        // database or API is cached before it is returned. integration must be non-null on every
        // call, even on a cache hit. createNewContactOnTSA's set-up code, which calls
        // integration.equalsIgnoreCase, runs while this chain is being assembled.
        return contactCacheService.getIdTsaByIdentifier(identifier, accountId)
                .map(Long::parseLong)
                .switchIfEmpty(
                        contactDAO.findIdTsaByIdentifierAndAccountId(identifier, accountId)
                                .flatMap(id ->
                                        contactCacheService.setIdTsaByIdentifier(identifier, accountId, id)
                                                .thenReturn(id)
                                )
                                .switchIfEmpty(
                                        getContactTsaIdFromApi(name, identifier, integration, accountId)
                                                .flatMap(id ->
                                                        contactCacheService.setIdTsaByIdentifier(identifier, accountId, id)
                                                                .thenReturn(id))
                                )
                );
    }


    @Override
    public Mono<Long> findIdContactByIdTsa(Long idTsa, String accountId) {
        // Follows the same cache-then-database pattern, but with no API fallback, so an unknown
        // TSA id completes empty.
        return contactCacheService.getIdContactByIdTsa(idTsa  ,accountId)
                .map(Long::parseLong)
                .switchIfEmpty(contactDAO.findIdContactByIdTsaAndAccountId(idTsa, accountId)
                        .flatMap(id -> contactCacheService.setIdContactByIdTsa(idTsa, accountId, id).thenReturn(id))
                );
    }

    @Override
    public Mono<TContact> saveOrUpdateContact(ContactEvent contactEvent, String event) {
        log.info("CONTACT EVENT: {}, Contact Event: {}", event, contactEvent);

        String identifier = contactEvent.getIdentifier();
        // A missing custom-attributes block or integration value falls back to the literal
        // "INTEGRATION_NOT_ALLOWED", and that literal is what gets stored on the contact.
        String integration = (contactEvent.getCustomAttributes()!= null && contactEvent.getCustomAttributes().getIntegration()!=null) ? contactEvent.getCustomAttributes().getIntegration() : "INTEGRATION_NOT_ALLOWED";
        log.info("Integration: {}", integration);
        // getAccount() must be non-null, because its id is converted into the String account key.
        return saveContact(
                String.valueOf(contactEvent.getAccount().getId()),
                contactEvent.getId(),
                contactEvent.getName(),
                contactEvent.getPhoneNumber(),
                identifier,
                integration
        );
    }

    @Override
    public Mono<TContact> saveOrUpdateContactFromApiConversation(PayloadFindContactById response, String accountId) {
        log.info("CONTACT EVENT: API CONVERSATION");

        String identifier = response.getPayload().getIdentifier();
        // Applies the same integration fallback to the API payload. The account id comes from the
        // caller rather than from the payload.
        String integration = (response.getPayload().getCustomAttributes() != null && response.getPayload().getCustomAttributes().getIntegration() != null) ? response.getPayload().getCustomAttributes().getIntegration() : "INTEGRATION_NOT_ALLOWED";
        return saveContact(
                accountId,
                response.getPayload().getId(),
                response.getPayload().getName(),
                response.getPayload().getPhoneNumber(),
                identifier,
                integration
        );
    }

    /**
     * Looks the contact up by TSA id and account. An existing row is overwritten field by field;
     * otherwise a new row is inserted with both timestamps set. A null phone number leaves any
     * stored phone unchanged.
     */
    private Mono<TContact> saveContact(String accountId, Long idTsa, String name, String phoneNumber, String identifier, String integration) {

        // Every "+" is removed before storing, so "+15550100" is saved as "15550100".
        String phoneNumberMod = (phoneNumber == null) ? null : phoneNumber.replace("+", "");

        return contactDAO.findByIdTsaAndAccountId(idTsa, accountId)
                .flatMap(existingContact -> {
                    existingContact.setName(name);
                    existingContact.setAccountId(accountId);
                    if (phoneNumberMod != null) {
                        existingContact.setPhoneNumber(phoneNumberMod);
                    }
                    existingContact.setIntegration(integration);
                    existingContact.setIdentifier(identifier);
                    existingContact.setUpdatedAt(LocalDateTime.now());
                    return contactDAO.save(existingContact);
                })
                .switchIfEmpty(Mono.deferContextual(ctx -> {
                    TContact contact = new TContact();
                    contact.setIdTsa(idTsa);
                    contact.setName(name);
                    contact.setAccountId(accountId);
                    if (phoneNumberMod != null) {
                        contact.setPhoneNumber(phoneNumberMod);
                    }
                    contact.setIntegration(integration);
                    contact.setIdentifier(identifier);
                    contact.setCreatedAt(LocalDateTime.now());
                    contact.setUpdatedAt(LocalDateTime.now());
                    return contactDAO.save(contact);
                }))
                .onErrorResume(ex -> {
                    log.error("Error al actualizar el contacto: {}", ex.getMessage());
                    return Mono.empty();
                });
    }


    /**
     * Creates the contact on the TSA API, then mirrors it in the local table. It returns the API
     * response whether or not the local save succeeded.
     */
    public Mono<CreateContactResponse> createNewContactOnTSA(String name, String identifier, String integration, String accountId) {

        log.info("CREATING NEW CONTACT ON TSA WITH INTEGRATION: {}", integration);

        String phoneNumber = null;
        // Only WhatsApp contacts, matched ignoring case, get a phone number, built as "+" plus the
        // identifier: identifier "15550100" gives "+15550100". A null integration throws here.
        if (integration.equalsIgnoreCase("whatsapp")) {
            phoneNumber = "+" + identifier;
        }

        // Whenever phoneNumber is set it already starts with "+", so this keeps it as it is, and
        // null stays null.
        String phone = (phoneNumber != null) ? (!phoneNumber.startsWith("+") ? "+" + phoneNumber : phoneNumber) : null;


        CreateContactModel contactModel = CreateContactModel.builder()
                .name(name)
                .phone_number(phone)
                .identifier(identifier)
                .customAttributes(new CreateContactModel.CustomAttributes(integration))
                .build();

        return tsaContactApiService.createNewContact(contactModel, accountId)
                .flatMap(contactResponse -> {
                    log.info("CONTACT CREATED ON TSA: {}", contactResponse);
                    log.info("SAVING CONTACT ON DB");

                    // The nested contact id in the payload becomes the TSA id that saveContact
                    // uses as its lookup key.
                    Long contactTsaId = contactResponse.getPayload().getContact().getId();
                    // If the local save fails, saveContact completes empty, and contactResponse is
                    // still returned.
                    return saveContact(accountId, contactTsaId, name, phone, identifier, integration)
                            .flatMap(savedContact -> {
                                log.info("CONTACT SAVED ON DB: {}", savedContact);
                                return Mono.just(contactResponse);
                            })
                            .defaultIfEmpty(contactResponse)
                            .onErrorResume(ex -> {
                                log.error("Error al guardar el contacto en la base de datos: {}", ex);
                                return Mono.just(contactResponse);
                            });
                });
    }

    /**
     * Asks the API for a contact by identifier and returns its id. When the API finds nothing, it
     * creates the contact and returns the new id.
     */
    public Mono<Long> getContactTsaIdFromApi(String name, String identifier, String integration, String accountId) {
        return tsaContactApiService.getContactByParam(identifier, accountId)
                .flatMap(contactFromApi -> {
                    Long contactTsaId = contactFromApi.getId();
                    return Mono.just(contactTsaId);
                })
                .switchIfEmpty(createNewContactOnTSA(name, identifier, integration, accountId)
                        .flatMap(createdContact -> {
                            Long contactTsaId = createdContact.getPayload().getContact().getId();
                            return Mono.just(contactTsaId);
                        })
                );
    }

    @Override
    public Mono<String> findIdentifierByContactIdAndAccountId(Long idContact, String accountId) {
        // Reads straight from the database, with no cache step, unlike the id lookups above.
        return contactDAO.findIdentifierByContactIdAndAccountId(idContact, accountId);
    }
}
