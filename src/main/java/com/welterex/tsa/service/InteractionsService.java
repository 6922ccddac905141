/*
 * Declares saving one interaction record, completing with no value.
 */
package com.welterex.tsa.service;

import com.welterex.tsa.entity.TInteractions;

import reactor.core.publisher.Mono;

public interface InteractionsService {
    Mono<Void> saveInteractions(TInteractions interactionToSave);
}
