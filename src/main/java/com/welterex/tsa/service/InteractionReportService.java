/*
 * Declares the interactions report read two ways: as one page wrapped in a paginator response, or
 * as a full stream, each filtered by a text date range.
 */
package com.welterex.tsa.service;

import com.welterex.tsa.data.paginator.PaginadorResponse;
import com.welterex.tsa.entity.views.ViewInteractionsReport;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface InteractionReportService {
    Mono<PaginadorResponse> getInteractionsReport(int page, int size, String initDate, String endDate);

    Flux<ViewInteractionsReport> getInteractionsReport(String initDate, String endDate);
}
