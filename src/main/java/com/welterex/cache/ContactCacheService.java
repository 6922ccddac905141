/*
 * Caches two per-account lookups in Redis hashes: an identifier to an idTsa, and an idTsa to an
 * idContact. Getters read one field and emit it as a String, or complete empty when the field is
 * absent. Setters write the field, then pass the hash key and a 24-hour Duration to
 * RedisUtils.applyTtlIfMissing. Ids are stored as decimal strings, so callers parse what the
 * getters return.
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
public class ContactCacheService {
    private static final Logger log = LoggerFactory.getLogger(ContactCacheService.class);

    private final ReactiveRedisTemplate<String, String> redisTemplate;

    private static final String REDIS_KEY_TSA = "idTsaByIdentifier:ids";

    private static final String REDIS_KEY_CONTACT = "idContactByIdTsa:ids";


    public Mono<String> getIdTsaByIdentifier(String identifier, String accountId) {
        // The constants name whole hashes, and each entry is a field built as accountId + ":" +
        // id. For example, account "7" and identifier "abc" give the field "7:abc".
        String redisKey = accountId + ":" + identifier;
        return redisTemplate.opsForHash()
                .get(REDIS_KEY_TSA, redisKey)
                .map(Object::toString);

    }

    public Mono<Boolean>  setIdTsaByIdentifier(String identifier, String accountId, Long idTsa) {
        String redisKey = accountId + ":" + identifier;
        // then() drops the put's own Boolean, so the result is whatever applyTtlIfMissing emits
        // once the put completes. A null idTsa throws NullPointerException here, before any Mono
        // is returned.
        return redisTemplate.opsForHash()
                .put(REDIS_KEY_TSA, redisKey, idTsa.toString())
                .then(RedisUtils.applyTtlIfMissing(redisTemplate, REDIS_KEY_TSA, Duration.ofHours(24)));

    }

    public Mono<String> getIdContactByIdTsa(Long idTsa, String accountId) {
        String redisKey = accountId + ":" + idTsa;
        return redisTemplate.opsForHash()
                .get(REDIS_KEY_CONTACT, redisKey)
                .map(Object::toString);

    }

    public Mono<Boolean> setIdContactByIdTsa(Long idTsa, String accountId, Long idContact) {
        String redisKey = accountId + ":" + idTsa;
        return redisTemplate.opsForHash()
                .put(REDIS_KEY_CONTACT, redisKey, idContact.toString())
                .then(RedisUtils.applyTtlIfMissing(redisTemplate, REDIS_KEY_CONTACT, Duration.ofHours(24)));

    }

    public ContactCacheService(
            final ReactiveRedisTemplate<String, String> redisTemplate
    ) {
        this.redisTemplate = redisTemplate;
    }
}
