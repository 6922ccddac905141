/*
 * Pairs a label text with a LocalDate and a Long value, with Lombok accessors.
 */
package com.welterex.tsa.DTO;

import java.time.LocalDate;

import lombok.Data;

@Data
public class ConversationLabelsCountDTO {

    private String label;
    private LocalDate fecha;
    private Long cantidad;
}
