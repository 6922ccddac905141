/*
 * Serves the interactions report from ViewInteractionsReportDAO, either as one paged response with
 * totals or as a plain stream of rows for a date range.
 */
package com.welterex.tsa.service.impl;

import com.welterex.tsa.data.paginator.PaginadorResponse;
import com.welterex.tsa.entity.views.ViewInteractionsReport;
import com.welterex.tsa.repository.views.ViewInteractionsReportDAO;
import com.welterex.tsa.service.InteractionReportService;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class ViewInteractionsReportImpl implements InteractionReportService {

    private final ViewInteractionsReportDAO interactionsReportDAO;

    @Override
    public Mono<PaginadorResponse> getInteractionsReport(int page, int size, String initDate, String endDate) {
        // The count and the page query run as separate queries over the same date range, and
        // zipWith combines them once both finish.
        Mono<Long> totalMono = interactionsReportDAO.countAll(initDate, endDate);

        return interactionsReportDAO.findAllByDatePaged(page, size, initDate, endDate)
                .collectList()
                .zipWith(totalMono, (data, total) ->
                        {
                            PaginadorResponse response = new PaginadorResponse();
                            response.setContent(data);
                            response.setTotalElements(total.intValue());
                            response.setPage(page);
                            response.setSize(size);
                            // totalPages holds the last zero-based page index rather than a count:
                            // a total of 25 with size 10 gives ceil(2.5) = 3, stored as 2, and a
                            // total of 0 stores 0.
                            int totalPages = (int) Math.ceil((double) total / size);
                            response.setTotalPages(totalPages > 0 ? totalPages - 1 : 0);
                            return response;
                        }
                );
    }


    @Override
    public Flux<ViewInteractionsReport> getInteractionsReport(String initDate, String endDate) {
        // Rows are streamed unchanged; an error is printed to standard error and is still passed
        // on to the subscriber.
        return interactionsReportDAO.findAllByDate(initDate, endDate)
                .doOnError(e -> System.err.println("Error fetching interactions report: " + e.getMessage()));
    }
}
