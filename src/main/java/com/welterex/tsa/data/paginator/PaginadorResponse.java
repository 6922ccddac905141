/*
 * One page of interactions report rows, with the total count, page index, page size and page
 * count.
 */
package com.welterex.tsa.data.paginator;

import com.welterex.tsa.entity.views.ViewInteractionsReport;

import java.util.List;

import lombok.Data;

@Data
public class PaginadorResponse {

    private List<ViewInteractionsReport> content;
    private int totalElements;
    private int page;
    private int size;
    private int totalPages;
}
