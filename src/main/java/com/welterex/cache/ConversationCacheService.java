/*
 * Caches two per-account conversation lookups in Redis hashes: an identifier by numeric
 * conversation id, and a callback URL by textual conversation id. Each getter reads one field,
 * built as accountId + ":" + id, and completes empty when the field is absent. Each setter
 * overwrites that field, then passes the hash key and a 24-hour Duration to
 * RedisUtils.applyTtlIfMissing, whose Boolean becomes the setter's result.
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
public class ConversationCacheService {
    private static final Logger log = LoggerFactory.getLogger(ConversationCacheService.class);

    private final ReactiveRedisTemplate<String, String> redisTemplate;

    private static final String REDIS_KEY_IDENTIFIER = "identifierByIdConversation:ids";
    private static final String REDIS_KEY_CALLBACK = "callbackUrlByConversationId:ids";


    public Mono<String> getIdentifierByIdConversation(Long idConversation, String accountId) {
        // For example, account "7" and idConversation 123 give the field "7:123". Long.toString is
        // used implicitly, so there is no leading zero or sign other than a minus.
        String redisKey = accountId + ":" + idConversation;
        return redisTemplate.opsForHash()
                .get(REDIS_KEY_IDENTIFIER, redisKey)
                .map(Object::toString);

    }

    public Mono<Boolean> setIdentifierByIdConversation(Long idConversation, String accountId, String identifier) {
        String redisKey = accountId + ":" + idConversation;
        return redisTemplate.opsForHash()
                .put(REDIS_KEY_IDENTIFIER, redisKey, identifier)
                .then(RedisUtils.applyTtlIfMissing(redisTemplate, REDIS_KEY_IDENTIFIER, Duration.ofHours(24)));

    }

    /**
     * The conversation id here is a String that is concatenated as given, so a read matches a
     * stored entry only when the text is exactly the same as when it was written.
     */
    public Mono<String> getCallbackUrlByConversationId(String conversationId, String accountId) {
        String redisKey = accountId + ":" + conversationId;
        return redisTemplate.opsForHash()
                .get(REDIS_KEY_CALLBACK, redisKey)
                .map(Object::toString);

    }

    public Mono<Boolean> setCallbackUrlByConversationId(String conversationId, String accountId, String callbackUrl) {
        String redisKey = accountId + ":" + conversationId;
        // The expiry applies to the whole callback hash key, so all fields in it share one expiry
        // rather than each getting its own 24 hours.
        return redisTemplate.opsForHash()
                .put(REDIS_KEY_CALLBACK, redisKey, callbackUrl)
                .then(RedisUtils.applyTtlIfMissing(redisTemplate, REDIS_KEY_CALLBACK, Duration.ofHours(24)));

    }

    public ConversationCacheService(
            final ReactiveRedisTemplate<String, String> redisTemplate
    ) {
        this.redisTemplate = redisTemplate;
    }
}
