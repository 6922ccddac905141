/*
 * Read-only aggregates over service_agent.t_interactions, each restricted to the half-open range
 * initDate <= created_at < endDate.
 */
package com.welterex.tsa.repository;

import com.welterex.tsa.DTO.ObservationCountDTO;
import com.welterex.tsa.entity.TInteractions;

import java.time.LocalDate;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface InteractionDAO extends R2dbcRepository<TInteractions, Long> {


    /**
     * Because endDate is exclusive, initDate 3 and endDate 4 of the same month count only day 3.
     */
    @Query("SELECT COUNT(*) AS total " +
            "FROM service_agent.t_interactions ti " +
            "WHERE ti.created_at >= :initDate " +
            "  AND ti.created_at <  :endDate")
    Mono<Long> countInteractionsByDateRange(LocalDate initDate, LocalDate endDate);


    /**
     * Counts each phone once across the range; a null phone adds nothing to the count.
     */
    @Query("SELECT COUNT(DISTINCT ti.phone)" +
            "FROM service_agent.t_interactions ti " +
            "WHERE ti.created_at >= :initDate " +
            "  AND ti.created_at <  :endDate")
    Mono<Long> countDistinctPhonesByDateRange(LocalDate initDate, LocalDate endDate);


/**
 * Groups on the second comma-separated field of observations, so "a,b,c" counts under "b". Rows
 * with no second field share one group, and the busiest group comes first.
 */
@Query("""
                 SELECT
                 split_part(ti.observations, ',', 2) AS observacion,
                 COUNT(*)                            AS total
                 FROM service_agent.t_interactions ti
                 WHERE ti.created_at >= :initDate
                 AND ti.created_at <  :endDate
                 GROUP BY split_part(ti.observations, ',', 2)
                 ORDER BY total DESC
    """)
Flux<ObservationCountDTO> countObservationsByDateRange(LocalDate initDate, LocalDate endDate);

}
