/*
 * Once a minute, runs three maintenance jobs from AutoConversationService at the same time:
 * closing due conversations, labelling unattended ones and resolving old ones. It then blocks
 * until all of them end. A job error is logged and turned into completion, so the scheduler thread
 * never receives an exception and the next cycle still starts.
 */
package com.welterex.auto;

import lombok.AllArgsConstructor;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
@AllArgsConstructor
public class AutoCloseScheduler {

    private static final Logger log = LoggerFactory.getLogger(AutoCloseScheduler.class);
    private final AutoConversationService autoConversationService;

    /**
     * The delay counts from when this method returns, and it returns once the tasks have ended, so
     * a new cycle never starts while the previous one runs. The 1-minute lock floor limits it to
     * one instance per minute.
     */
    @Scheduled(fixedDelay = 60000)
    @SchedulerLock(
            name = "autoCloseConversationsLock",
            lockAtLeastFor = "1m",
            lockAtMostFor = "2m"
    )
    public void scheduleAutoClose() {
        // Wall-clock start, used only for the duration logged when all jobs succeed.
        long start = System.currentTimeMillis();
        log.info("🔄 Iniciando tareas paralelas de cierre automático");

        // The three Monos are only assembled here; nothing runs until Mono.when subscribes.
        // doOnTerminate fires on success and on error, so the completed message appears even after
        // a failure.
        Mono<Void> actividadA = autoConversationService.closeAndNotifyAll()
                .doOnError(e -> log.error("Error en tarea A: {}", e.getMessage()))
                .doOnTerminate(() -> log.info("🔄 Tarea A completada"));

        Mono<Void> actividadB = autoConversationService.etiquetarConversacionesNoAtendidas()
                .doOnError(e -> log.error("Error en tarea B: {}", e.getMessage()))
                .doOnTerminate(() -> log.info("🔄 Tarea B completada"));

        Mono<Void> actividadC = autoConversationService.resolverConversacionesAntiguas()
                .doOnError(e -> log.error("Error en tarea C: {}", e.getMessage()))
                .doOnTerminate(() -> log.info("🔄 Tarea C completada"));

        // Mono.when subscribes to all three together and completes when all have completed. On the
        // first error it emits that error and cancels the jobs still pending. That error is
        // logged, then onErrorComplete hides it from block().
        Mono.when(actividadA, actividadB, actividadC)
                .doOnSuccess(aVoid -> {
                    // Example: a start at 1000 ms and success at 3500 ms logs 2500 ms.
                    long duration = System.currentTimeMillis() - start;
                    log.info("✅ Ambas tareas completadas en {} ms", duration);
                })
                .doOnError(e -> log.error("Error ejecutando las tareas: {}", e.getMessage()))
                .onErrorComplete()
                .block();
    }
}
