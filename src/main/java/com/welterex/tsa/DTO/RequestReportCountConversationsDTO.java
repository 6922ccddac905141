/*
 * Holds the initDate and endDate bounds of a report range as LocalDate values.
 */
package com.welterex.tsa.DTO;

import java.time.LocalDate;

import lombok.Data;

@Data
public class RequestReportCountConversationsDTO {

    private LocalDate initDate;
    private LocalDate endDate;
}
