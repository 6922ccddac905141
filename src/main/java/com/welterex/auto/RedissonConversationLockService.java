/*
 * Runs the upsert and label sync of one conversation under a Redisson distributed lock keyed by
 * conversation id and account, so callers holding the same key do not interleave.
 * processEventWithLock takes the lock on a bounded elastic thread, writes through ConversationDAO,
 * and releases the lock in doFinally whatever signal ends the chain. A caller that cannot get the
 * lock within five seconds receives an IllegalStateException and writes nothing.
 */
package com.welterex.auto;

import com.welterex.tsa.entity.TConversation;
import com.welterex.tsa.repository.ConversationDAO;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Service
public class RedissonConversationLockService {


    private static final Logger log = LoggerFactory.getLogger(RedissonConversationLockService.class);


    private final RedissonClient redissonClient;
    private final ConversationDAO conversationDAO;

    public Mono<TConversation> processEventWithLock(TConversation conversation, List<String> labels) {
        Long conversationId = conversation.getConversationId();
        String accountId = conversation.getAccountId();

        log.info("[START] Intentando procesar evento con lock para conversación {}", conversationId);

        // Example: conversation 42 in account 7 gives lock:conversation:42|7. The same
        // conversation id under another account therefore gets a separate lock.
        String lockKey = "lock:conversation:" + conversationId + "|" + accountId;
        RLock lock = redissonClient.getLock(lockKey);
        // The lock is owned by this call's own id rather than by a thread, so it is released from
        // whichever thread ends the upsert, and two calls never share it.
        long owner = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);

        return Mono.fromCallable(() -> {
                    log.debug("[LOCK-TRY] Intentando adquirir lock para conversación {}", conversationId);
                    // Waits up to 5 seconds to acquire the lock. The 10-second lease frees it on
                    // its own if it is never released. get() blocks the calling thread, which is
                    // why the callable is moved to boundedElastic. Its checked exceptions surface
                    // as an error signal through fromCallable.
                    boolean acquired = lock.tryLockAsync(5, 10, TimeUnit.SECONDS, owner).get();
                    if (!acquired) {
                        log.warn("[LOCK-FAIL] No se pudo adquirir lock para conversación {}", conversationId);
                        throw new IllegalStateException("No se pudo bloquear conversación " + conversationId);
                    }
                    log.info("[LOCK-ACQUIRED] Lock adquirido para conversación {}", conversationId);
                    return true;
                })
                .subscribeOn(Schedulers.boundedElastic())
                .flatMap(ok -> {
                    log.debug("[UPSERT] Ejecutando upsert para conversación {}", conversationId);
                    return processEvent(conversation, labels)
                            .doOnSuccess(c -> log.info("[UPSERT-SUCCESS] Upsert exitoso para conversación {}", conversationId))
                            .doOnError(e -> log.error("[UPSERT-ERROR] Error durante upsert para conversación {}: {}", conversationId, e.getMessage()));
                })
                .doFinally(signal -> {
                    // This is false when acquisition failed or the lease has already run out. In
                    // that case this call skips unlocking and never releases a lock held by
                    // another caller. unlockAsync is not awaited.
                    if (lock.isHeldByThread(owner)) {
                        lock.unlockAsync(owner);
                        log.info("[LOCK-RELEASED] Lock liberado para conversación {}", conversationId);
                    } else {
                        log.debug("[LOCK-SKIP] Lock no estaba retenido por esta llamada para conversación {}", conversationId);
                    }
                    log.info("[END] Proceso finalizado (señal: {}) para conversación {}", signal, conversationId);
                });
    }

    /**
     * Upserts the conversation row and then calls syncLabels with the labels as an array. On
     * success it always emits the input conversation, because thenReturn replaces whatever the
     * earlier steps produced.
     */
    private Mono<TConversation> processEvent(TConversation conversation, List<String> labels) {

        String[] array = labels.toArray(new String[0]);

        return conversationDAO.upsert(
                        conversation.getConversationId(),
                        conversation.getAgentId(),
                        conversation.getInboxId(),
                        conversation.getTeamId(),
                        conversation.getContactId(),
                        conversation.getAccountId(),
                        conversation.getStatus(),
                        conversation.getCallbackUrl(),
                        conversation.getCreatedAt(),
                        conversation.getUpdatedAt(),
                        conversation.getFirstReplyCreatedAt()
                )
                .then(conversationDAO.syncLabels(
                        conversation.getConversationId(),
                        conversation.getAccountId(),
                        array
                )).flatMap(response -> {
                    // Runs only when syncLabels emits a value. If syncLabels completes empty, this
                    // log is skipped, but thenReturn still yields the conversation.
                    log.info("response sync labels conversation {} {}", conversation.getConversationId(), conversation.getAccountId());
                    return Mono.just(conversation);

                })
                .thenReturn(conversation);
    }

    public RedissonConversationLockService(final RedissonClient redissonClient, final ConversationDAO conversationDAO) {
        this.redissonClient = redissonClient;
        this.conversationDAO = conversationDAO;
    }

}
