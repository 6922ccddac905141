/*
 * Pairs an observacion text with a Long total, with Lombok accessors.
 */
package com.welterex.tsa.DTO;

import lombok.Data;

@Data
public class ObservationCountDTO {

    private String observacion;
    private Long total;
}
