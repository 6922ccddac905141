/*
 * Sets a key's expiry only when it has none, leaving an existing TTL untouched.
 */
package com.welterex.utils;

import java.time.Duration;

import org.springframework.data.redis.core.ReactiveRedisTemplate;

import reactor.core.publisher.Mono;

public class RedisUtils {

    public static Mono<Boolean> applyTtlIfMissing(ReactiveRedisTemplate<String, ?> redisTemplate, String key, Duration ttl) {
        return redisTemplate.getExpire(key)
                .flatMap(remainingTtl -> {
                    // A key without expiry reports a zero or negative duration, so expire runs.
                    if (remainingTtl == null || remainingTtl.isZero() || remainingTtl.isNegative()) {
                        return redisTemplate.expire(key, ttl);
                    }
                    return Mono.just(true); // Ya tiene TTL
                });
    }
}
