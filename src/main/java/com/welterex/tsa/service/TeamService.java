/*
 * Declares lookups that resolve an account id, team id, inbox id or callback URL from an inbox id,
 * a callback id or a team id.
 */
package com.welterex.tsa.service;

import reactor.core.publisher.Mono;

public interface TeamService {
    Mono<String>findAccountIdByInboxId(String inboxId);

    Mono<Long> findTeamIdByCallback(String callbackId);

    Mono<String> findAccountIdByCallbackId(String callbackId);

    Mono<String> findAccountIdByTeamId(Long teamId);

    Mono<String> findInboxIdByCallback(String callback);

    Mono<String> findCallbackUrlFromTeamIdAndAccountId(String teamId, String accountId);
}
