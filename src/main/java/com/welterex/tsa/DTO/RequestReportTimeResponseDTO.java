/*
 * Holds the initDate and endDate of a range, the same shape as the count request.
 */
package com.welterex.tsa.DTO;

import java.time.LocalDate;

import lombok.Data;

@Data
public class RequestReportTimeResponseDTO {

    private LocalDate initDate;
    private LocalDate endDate;
}
