/*
 * Reactive R2DBC repository over t_conversation, one row per (conversation_id, account_id) pair,
 * which upsert keeps unique. Most queries select by that pair; the cutoff-based Flux queries feed
 * periodic sweeps that close, tag or resolve stale conversations. The sweep that sets tags is
 * paired with updateActionsTsaTagsByConversationTwsId, which flips notified_tsa_actions so the
 * same row is not returned again. The count queries return per-day or per-label-per-day rows
 * mapped into DTOs by column alias.
 */
package com.welterex.tsa.repository;

import com.welterex.tsa.DTO.ConversationLabelsCountDTO;
import com.welterex.tsa.DTO.ConversationsCountDTO;
import com.welterex.tsa.entity.TConversation;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface ConversationDAO extends R2dbcRepository<TConversation, Long> {

    /**
     * Calls the database function sync_labels, binding the labels as an array, and returns its
     * single result as a String.
     */
    @Query("SELECT sync_labels(:conversationId, :accountId, :labels)")
    Mono<String> syncLabels(Long conversationId, String accountId, String[] labels);

    /**
     * ON CONFLICT needs a unique constraint on (conversation_id, account_id). On conflict every
     * column except created_at and conversation_id is overwritten, so the first creation time
     * survives while a null firstReplyCreatedAt or teamId clears the stored value. The row count
     * is discarded.
     */
    @Modifying
    @Query("""
        INSERT INTO t_conversation (
            conversation_id, agent_id, inbox_id, team_id, contact_id, account_id, status, callback_url, created_at, updated_at, first_reply_created_at
        ) VALUES (
            :conversationId, :agentId, :inboxId, :teamId, :contactId, :accountId, :status, :callbackUrl, :createdAt, :updatedAt, :firstReplyCreatedAt
        )
        ON CONFLICT (conversation_id, account_id) DO UPDATE SET
            inbox_id = EXCLUDED.inbox_id,
        \tagent_id = EXCLUDED.agent_id,
            team_id = EXCLUDED.team_id,
            contact_id = EXCLUDED.contact_id,
            account_id = EXCLUDED.account_id,
            status = EXCLUDED.status,
            callback_url = EXCLUDED.callback_url,
            updated_at = EXCLUDED.updated_at,
        \tfirst_reply_created_at = EXCLUDED.first_reply_created_at
        """)
    Mono<Void> upsert(
            Long conversationId,
            Long agentId,
            Long inboxId,
            Long teamId,
            Long contactId,
            String accountId,
            String status,
            String callbackUrl,
            LocalDateTime createdAt,
            LocalDateTime updatedAt,
            LocalDateTime firstReplyCreatedAt
    );



    Mono<TConversation> findByConversationIdAndAccountId(Long conversationId, String accountId);

    /**
     * With no account filter, this can match rows from several accounts that share a
     * conversation_id.
     */
    Mono<TConversation> findByConversationId(Long conversationId);

    /**
     * contactId is matched against t_contact.id_tsa, not t_contact.id. Returns the agent of the
     * newest conversation for that contact in that team, or empty if none exist.
     */
    @Query("select agent_id from t_conversation tc inner join t_contact tcon on tc.contact_id = tcon.id inner join t_team tt on tc.team_id = tt.team_id  where tc.account_id = :accountId and tt.team_id = :teamId and tcon.id_tsa = :contactId order by tc.created_at desc limit 1")
    Mono<Long> getLastAssignedIdFromConversationByContactIdAndTeamId(String accountId, Long teamId, Long contactId);

    /**
     * The '+' is stripped from the stored identifier before comparing, so the caller passes it
     * without one: stored "+5491122" matches "5491122". Conversations in the given status are
     * excluded, and the newest remaining one wins.
     */
    @Query("SELECT tcv.* FROM t_conversation tcv INNER JOIN t_contact tc ON tcv.contact_id = tc.id WHERE REPLACE(tc.identifier, '+', '') = :identifier AND tcv.account_id = :accountId AND tcv.status <> :status ORDER BY tcv.created_at DESC LIMIT 1")
    Mono<TConversation> findConversationByIdentifierAndStatusAndAccountId(String identifier, String status, String accountId);

    @Query("SELECT tcv.callback_url FROM t_conversation tcv WHERE tcv.conversation_id = :convId AND tcv.account_id = :accountId")
    Mono<String> findCallbackUrlByConversationIdAndAccountId(Long convId, String accountId);

    /**
     * Returns 'N' when no row exists, and 'I' when the status is resolved. Otherwise it returns
     * 'V' if updated_at is at or after the cutoff and 'I' if not. With a cutoff of 10:00, an open
     * conversation updated at 10:30 gives 'V', and one updated at 09:59 gives 'I'.
     */
    @Query("SELECT CASE " +
            "WHEN COUNT(tc.id) = 0 THEN 'N' " +
            "WHEN MAX(tc.status) = 'resolved' THEN 'I' " +
            "WHEN MAX(tc.updated_at) >= :cutoffDate THEN 'V' " +
            "ELSE 'I' END AS conversation_status " +
            "FROM t_conversation tc " +
            "WHERE tc.conversation_id = :conversationId AND tc.account_id = :accountId")
    Mono<String> isValidConversationByConversationIdAndAccountId(Long conversationId, String accountId, LocalDateTime cutoffDate);


    /**
     * Emits the number of rows changed, which is 0 when the pair does not exist.
     */
    @Modifying
    @Query("UPDATE t_conversation SET status = :status WHERE conversation_id = :conversationId AND account_id = :accountId")
    Mono<Integer> updateStatusByConversationIdAndAccountId(Long conversationId, String status, String accountId);

    /**
     * Replied (first_reply_created_at set), unresolved conversations idle since the cutoff.
     */
    @Query("SELECT tc.* FROM t_conversation tc WHERE tc.updated_at <= :cutoffDate AND tc.first_reply_created_at is not null AND tc.status <> 'resolved'")
    Flux<TConversation> findAllConversationsToClose(LocalDateTime cutoffDate);

    /**
     * Same as the unreplied sweep below, but it also skips rows already flagged by
     * updateActionsTsaTagsByConversationTwsId.
     */
    @Query("SELECT tc.* FROM t_conversation tc WHERE tc.updated_at <= :cutoffDate AND tc.first_reply_created_at IS NULL AND tc.status <> 'resolved' AND tc.notified_tsa_actions = false")
    Flux<TConversation> findAllConversationsNotClosedToSetTagsOnTsa(LocalDateTime cutoffDate);

    @Query("SELECT tc.* FROM t_conversation tc WHERE tc.updated_at <= :cutoffDate AND tc.first_reply_created_at IS NULL AND tc.status <> 'resolved'")
    Flux<TConversation> findAllConversationsUnrepliedToResolve(LocalDateTime cutoffDate);

    /**
     * Keys on the internal id column, not conversation_id.
     */
    @Modifying
    @Query("UPDATE t_conversation SET notified_tsa_actions = true WHERE id = :conversationTwsId")
    Mono<Integer> updateActionsTsaTagsByConversationTwsId(Long conversationTwsId);

    @Query("SELECT tc.identifier FROM t_conversation tcv INNER JOIN t_contact tc ON tcv.contact_id = tc.id WHERE tcv.conversation_id = :conversationId AND tcv.account_id = :accountId")
    Mono<String> findIdentifierByConversationIdAndAccountId(Long conversationId, String accountId);

    /**
     * Both ends are inclusive, and the rows are grouped by calendar day of created_at. Days with
     * no conversations produce no row rather than a zero.
     */
    @Query("SELECT COUNT(*) AS total, DATE(created_at) AS date FROM t_conversation " +
            "WHERE created_at >= :initDate AND created_at <= :endDate AND account_id = :accountId " +
            "GROUP BY DATE(created_at) ORDER BY date ASC")
    Flux<ConversationsCountDTO> countConversationsByDateAndAccountId(LocalDateTime initDate, LocalDateTime endDate, String accountId);

    /**
     * Reads the schema-qualified service_agent.t_conversation_labels. The aliases fecha and
     * cantidad must match the ConversationLabelsCountDTO properties for mapping. BETWEEN includes
     * both dates, yielding one row per label per day.
     */
    @Query("SELECT label as label, created_at::date AS fecha,  COUNT(*) AS cantidad " +
            "FROM service_agent.t_conversation_labels " +
            "WHERE account_id = :accountId " +
            "AND created_at::date BETWEEN :initDate AND :endDate " +
            "GROUP BY label, created_at::date " +
            "ORDER BY label, fecha asc")
    Flux<ConversationLabelsCountDTO> findConversationLabelsCountByDateAndAccountId(LocalDate initDate, LocalDate endDate, String accountId);


}
