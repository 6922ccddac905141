/*
 * Persists interaction records through the DAO, logging each one and discarding the saved entity
 * so that callers see only completion or an error.
 */
package com.welterex.tsa.service.impl;

import com.welterex.tsa.entity.TInteractions;
import com.welterex.tsa.repository.InteractionDAO;
import com.welterex.tsa.service.InteractionsService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
@Slf4j
public class InteractionsServiceImpl implements InteractionsService {

    private final InteractionDAO interactionDAO;


    @Override
    public Mono<Void> saveInteractions(TInteractions interaction) {
        log.info("Saving interaction: {}", interaction);
        return interactionDAO.save(interaction).then();
    }
}
