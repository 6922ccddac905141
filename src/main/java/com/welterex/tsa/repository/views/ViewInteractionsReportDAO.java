/*
 * Reads rows of the view_interactions_report view inside a date window passed as text, newest
 * first. It can return one page, every matching row, or a count of the matching rows.
 */
package com.welterex.tsa.repository.views;

import com.welterex.tsa.entity.views.ViewInteractionsReport;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface ViewInteractionsReportDAO extends R2dbcRepository<ViewInteractionsReport, Long> {
    /**
     * Both dates must match the 'YYYY/MM/DD HH24:MI:SS' pattern, and BETWEEN includes both ends.
     * Page numbers start at zero: page 2 with size 20 skips 40 rows and returns rows 41 to 60.
     */
    @Query("SELECT * FROM view_interactions_report " +
            "WHERE created_date_time BETWEEN TO_TIMESTAMP(:initDate, 'YYYY/MM/DD HH24:MI:SS') AND TO_TIMESTAMP(:endDate, 'YYYY/MM/DD HH24:MI:SS') " +
            "order by created_date_time desc " +
            "LIMIT :size OFFSET (:page * :size) ")
    Flux<ViewInteractionsReport> findAllByDatePaged(int page, int size, String initDate, String endDate);

    /**
     * Unlike the other two queries, this one names the service_agent schema and has no LIMIT, so
     * it streams every row in the window.
     */
    @Query("SELECT * FROM service_agent.view_interactions_report " +
            "WHERE created_date_time BETWEEN TO_TIMESTAMP(:initDate, 'YYYY/MM/DD HH24:MI:SS') AND TO_TIMESTAMP(:endDate, 'YYYY/MM/DD HH24:MI:SS') " +
            "order by created_date_time desc "
    )
    Flux<ViewInteractionsReport> findAllByDate(String initDate, String endDate);

    /**
     * Uses the same date filter as the paged query, so the total matches the rows that the pages
     * cover.
     */
    @Query("select count(*) from view_interactions_report WHERE created_date_time BETWEEN TO_TIMESTAMP(:initDate, 'YYYY/MM/DD HH24:MI:SS') AND TO_TIMESTAMP(:endDate, 'YYYY/MM/DD HH24:MI:SS') ")
    Mono<Long> countAll(String initDate, String endDate);
}
