/*
 * Carries a total with its date; the all-arguments constructor takes total first, then date.
 */
package com.welterex.tsa.DTO;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ConversationsCountDTO {

    private Long total;
    private LocalDate date;
}
