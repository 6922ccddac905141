/*
 * Resolves team-related identifiers (account id, inbox id, team id, callback URL) with a
 * read-through cache. Each method asks TeamCacheService first. Only when the cache is empty does
 * it query TeamDAO and write the result back before returning it. The cache holds string values,
 * so numeric ids are converted on the way in and out. A DAO miss returns an empty Mono and leaves
 * the cache untouched.
 */
package com.welterex.tsa.service.impl;

import com.welterex.cache.TeamCacheService;
import com.welterex.tsa.repository.TeamDAO;
import com.welterex.tsa.service.TeamService;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class TeamServiceImpl implements TeamService {
    private static final Logger log = LoggerFactory.getLogger(TeamServiceImpl.class);
    private final TeamDAO teamDAO;
    private final TeamCacheService teamCacheService;

    @Override
    public Mono<String> findAccountIdByInboxId(String inboxId) {
        return teamCacheService.getAccountIdByInboxId(inboxId)
                .switchIfEmpty(
                        teamDAO.findAccountIdByInboxId(inboxId)
                                .flatMap(accountId ->
                                        teamCacheService.setAccountIdByInboxId(inboxId, accountId)
                                                .thenReturn(accountId)
                                )
                );
    }

    @Override
    public Mono<String> findCallbackUrlFromTeamIdAndAccountId(String teamId, String accountId) {
        return teamCacheService.getCallbackUrlByTeamIdAndAccountId(teamId, accountId)
                .switchIfEmpty(
                        teamDAO.findCallbackUrlFromTeamIdAndAccountId(Long.parseLong(teamId), accountId)
                                .flatMap(url ->
                                        teamCacheService.setCallbackUrlByTeamIdAndAccountId(teamId, accountId, url)
                                                .thenReturn(url)
                                )
                );
    }

    @Override
    public Mono<String> findInboxIdByCallback(String callback) {
        return teamCacheService.getInboxIdByCallbackId(callback)
                .switchIfEmpty(
                        teamDAO.findInboxIdByCallback(callback)
                                .flatMap(inboxId ->
                                        teamCacheService.setInboxIdByCallbackId(callback, inboxId)
                                                .thenReturn(inboxId)
                                )
                );
    }

    @Override
    public Mono<Long> findTeamIdByCallback(String callback) {
        return teamCacheService.getTeamIdByCallbackId(callback)
                .map(Long::parseLong)
                .switchIfEmpty(
                        teamDAO.findIdByCallback(callback)
                                .flatMap(teamId ->
                                        teamCacheService.setTeamIdByCallbackId(callback, String.valueOf(teamId))
                                                .thenReturn(teamId)
                                )
                );
    }

    @Override
    public Mono<String> findAccountIdByCallbackId(String callbackId) {
        return teamCacheService.getAccountIdByCallbackId(callbackId)
                .switchIfEmpty(
                        teamDAO.findAccountIdByCallbackId(callbackId)
                                .flatMap(accountId ->
                                        teamCacheService.setAccountIdByCallbackId(callbackId, accountId)
                                                .thenReturn(accountId)
                                )
                );
    }

    @Override
    public Mono<String> findAccountIdByTeamId(Long teamId) {
        // The Long team id is used as its decimal string for both the cache read and the cache
        // write, so both use the same key form.
        return teamCacheService.getAccountIdByTeamId(teamId.toString())
                .switchIfEmpty(
                        teamDAO.findAccountIdByTeamId(teamId)
                                .flatMap(accountId ->
                                        teamCacheService.setAccountIdByTeamId(teamId.toString(), accountId)
                                                .thenReturn(accountId)
                                )
                );
    }
}
