/*
 * Caches six independent lookups in separate Redis hashes. One maps a team and account pair to a
 * callback URL. Three map a callback id to a team id, an inbox id or an account id. Two map an
 * inbox id or a team id to an account id. Getters read one field and complete empty when it is
 * absent. Setters overwrite the field, then pass the hash key and a 24-hour Duration to
 * RedisUtils.applyTtlIfMissing, whose Boolean becomes their result. Filling one mapping never
 * fills a reverse or related one; callers must set each one they need.
 */
package com.welterex.cache;

import com.welterex.utils.RedisUtils;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class TeamCacheService {
    private static final Logger log = LoggerFactory.getLogger(TeamCacheService.class);

    private final ReactiveRedisTemplate<String, String> redisTemplate;

    /**
     * Only this hash uses a composite field. Every other hash in this class uses the raw id as its
     * field.
     */
    private static final String REDIS_KEY_CALLBACK = "callbackUrlByTeamIdAndAccountId:ids";

    private static final String REDIS_KEY_TEAM = "teamIdByCallbackId:ids";

    private static final String REDIS_KEY_INBOX = "inboxIdByCallbackId:ids";

    private static final String REDIS_KEY_ACCOUNT_BY_CALLBACK = "accountIdByCallbackId:ids";

    private static final String REDIS_KEY_ACCOUNT_BY_INBOX = "accountIdByInboxId:ids";

    private static final String REDIS_KEY_ACCOUNT_BY_TEAM = "accountIdByTeamId:ids";


    public Mono<String> getCallbackUrlByTeamIdAndAccountId(String teamId, String accountId) {
        // The field order is teamId then accountId, the reverse of the accountId-first fields in
        // the other cache services. For example, team "5" and account "7" give "5:7". The setter
        // builds the same order, so both methods must change together.
        String redisKey = teamId + ":" + accountId;
        return redisTemplate.opsForHash()
                .get(REDIS_KEY_CALLBACK, redisKey)
                .map(Object::toString);
    }

    /**
     * Callback ids are used as fields without an account prefix, so one callback id maps to at
     * most one value per hash across all accounts.
     */
    public Mono<String> getAccountIdByCallbackId(String callbackId) {
        return redisTemplate.opsForHash()
                .get(REDIS_KEY_ACCOUNT_BY_CALLBACK, callbackId)
                .map(Object::toString);
    }

    public Mono<String> getTeamIdByCallbackId(String callbackId) {
        return redisTemplate.opsForHash()
                .get(REDIS_KEY_TEAM, callbackId)
                .map(Object::toString);
    }

    public Mono<String> getInboxIdByCallbackId(String callbackId) {
        return redisTemplate.opsForHash()
                .get(REDIS_KEY_INBOX, callbackId)
                .map(Object::toString);
    }

    public Mono<String> getAccountIdByInboxId(String inboxId) {
        return redisTemplate.opsForHash()
                .get(REDIS_KEY_ACCOUNT_BY_INBOX, inboxId)
                .map(Object::toString);
    }

    public Mono<String> getAccountIdByTeamId(String teamId) {
        return redisTemplate.opsForHash()
                .get(REDIS_KEY_ACCOUNT_BY_TEAM, teamId)
                .map(Object::toString);
    }

    public Mono<Boolean> setCallbackUrlByTeamIdAndAccountId(String teamId, String accountId, String url) {
        String redisKey = teamId + ":" + accountId;
        // A later put on the same field replaces the URL. Because the expiry is held by the hash
        // key, the 24 hours covers every field together.
        return redisTemplate.opsForHash()
                .put(REDIS_KEY_CALLBACK, redisKey, url)
                .then(RedisUtils.applyTtlIfMissing(redisTemplate, REDIS_KEY_CALLBACK, Duration.ofHours(24)));
    }

    public Mono<Boolean> setAccountIdByCallbackId(String callbackId, String accountId) {
        return redisTemplate.opsForHash()
                .put(REDIS_KEY_ACCOUNT_BY_CALLBACK, callbackId, accountId)
                .then(RedisUtils.applyTtlIfMissing(redisTemplate, REDIS_KEY_ACCOUNT_BY_CALLBACK, Duration.ofHours(24)));
    }

    public Mono<Boolean> setTeamIdByCallbackId(String callbackId, String teamId) {
        return redisTemplate.opsForHash()
                .put(REDIS_KEY_TEAM, callbackId, teamId)
                .then(RedisUtils.applyTtlIfMissing(redisTemplate, REDIS_KEY_TEAM, Duration.ofHours(24)));
    }

    public Mono<Boolean> setInboxIdByCallbackId(String callbackId, String inboxId) {
        return redisTemplate.opsForHash()
                .put(REDIS_KEY_INBOX, callbackId, inboxId)
                .then(RedisUtils.applyTtlIfMissing(redisTemplate, REDIS_KEY_INBOX, Duration.ofHours(24)));
    }

    /**
     * As with the other plain-id hashes, a second account stored for the same inboxId replaces the
     * first.
     */
    public Mono<Boolean> setAccountIdByInboxId(String inboxId, String accountId) {
        return redisTemplate.opsForHash()
                .put(REDIS_KEY_ACCOUNT_BY_INBOX, inboxId, accountId)
                .then(RedisUtils.applyTtlIfMissing(redisTemplate, REDIS_KEY_ACCOUNT_BY_INBOX, Duration.ofHours(24)));
    }

    public Mono<Boolean> setAccountIdByTeamId(String teamId, String accountId) {
        return redisTemplate.opsForHash()
                .put(REDIS_KEY_ACCOUNT_BY_TEAM, teamId, accountId)
                .then(RedisUtils.applyTtlIfMissing(redisTemplate, REDIS_KEY_ACCOUNT_BY_TEAM, Duration.ofHours(24)));
    }


    /**
     * Spring injects the template here. It is the only instance state and all methods share it.
     */
    public TeamCacheService(
            final ReactiveRedisTemplate<String, String> redisTemplate
    ) {
        this.redisTemplate = redisTemplate;
    }
}
