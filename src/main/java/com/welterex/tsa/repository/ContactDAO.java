/*
 * Reactive R2DBC repository over t_contact, whose rows carry an internal id, an id_tsa, an
 * identifier and an account_id; each query returns one column, or the whole row, as a Mono that
 * completes empty when no row matches.
 */
package com.welterex.tsa.repository;

import com.welterex.tsa.entity.TContact;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Mono;

public interface ContactDAO extends R2dbcRepository<TContact, Long> {

    /**
     * Derived query: Spring Data builds the WHERE clause from the method name, matching id_tsa and
     * account_id together.
     */
    Mono<TContact> findByIdTsaAndAccountId(Long idTsa, String accountId);

    /**
     * Unlike the other lookups here, this filters on identifier alone, with no account_id.
     */
    @Query("SELECT tc.id FROM t_contact tc WHERE tc.identifier = :identifier")
    Mono<Long> findIdContactByIdentifier(String identifier);

    @Query("SELECT tc.id_tsa FROM t_contact tc WHERE tc.identifier = :identifier and tc.account_id = :accountId")
    Mono<Long> findIdTsaByIdentifierAndAccountId(String identifier, String accountId);

    @Query("SELECT tc.identifier FROM t_contact tc WHERE tc.id_tsa = :idTsa and tc.account_id = :accountId")
    Mono<String> findIdentifierContactByIdTsaAndAccountId(Long idTsa,String accountId);

    @Query("SELECT tc.id FROM t_contact tc WHERE tc.id_tsa = :idTsa and tc.account_id = :accountId")
    Mono<Long> findIdContactByIdTsaAndAccountId(Long idTsa,String accountId);

    /**
     * Keys on the internal row id rather than id_tsa, still scoped to the account.
     */
    @Query("SELECT tc.identifier FROM t_contact tc WHERE tc.id = :contactId AND tc.account_id = :accountId")
    Mono<String> findIdentifierByContactIdAndAccountId(Long contactId,String accountId);

}
