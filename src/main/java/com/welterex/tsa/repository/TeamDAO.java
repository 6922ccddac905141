/*
 * Reactive R2DBC repository over t_team that resolves a team's id, account, inbox or callback URL
 * from a callback, team id, inbox id or account. Where a filter can match several teams, the query
 * keeps one row with LIMIT 1.
 */
package com.welterex.tsa.repository;

import com.welterex.tsa.entity.TTeam;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Mono;

public interface TeamDAO extends R2dbcRepository<TTeam, Long> {

    /**
     * A callback shared by several teams yields the lowest team id; the two lookups by callback
     * below take the same team's row.
     */
    @Query("SELECT tt.team_id FROM t_team tt WHERE tt.callback = :callback ORDER BY tt.team_id LIMIT 1")
    Mono<Long> findIdByCallback(String callback);

    @Query("SELECT tf.account_id from t_team tf WHERE tf.team_id = :teamId")
    Mono<String> findAccountIdByTeamId(Long teamId);

    /**
     * LIMIT 1 has no ORDER BY, so when several teams share an inbox, which team's account is
     * returned is not fixed.
     */
    @Query("SELECT tf.account_id from t_team tf WHERE tf.inbox_id = :inboxId LIMIT 1")
    Mono<String> findAccountIdByInboxId(String inboxId);

    @Query("SELECT tf.account_id from t_team tf WHERE tf.callback = :callbackId ORDER BY tf.team_id LIMIT 1")
    Mono<String> findAccountIdByCallbackId(String callbackId);

    @Query("SELECT tf.inbox_id from t_team tf WHERE tf.callback = :callback ORDER BY tf.team_id LIMIT 1")
    Mono<String> findInboxIdByCallback(String callback);

    /**
     * Scoped to both team and account, so a team id under another account yields empty.
     */
    @Query("SELECT tf.callback_url from t_team tf WHERE tf.team_id = :teamId AND tf.account_id = :accountId")
    Mono<String> findCallbackUrlFromTeamIdAndAccountId(Long teamId, String accountId);

    /**
     * As with the inbox lookup, LIMIT 1 without ORDER BY leaves the chosen team unspecified when
     * an account has several.
     */
    @Query("SELECT tf.inbox_id from t_team tf WHERE tf.account_id = :account_id LIMIT 1")
    Mono<String> findInboxIdByAccountId(String account_id);

}
