/*
 * Row of t_contact: the local id next to the TSA contact id idTsa, plus account, phone, identifier
 * and timestamps. Fields map to snake_case columns such as id_tsa.
 */
package com.welterex.tsa.entity;

import java.time.LocalDateTime;

import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Table("t_contact")
public class TContact {

    @Id
    private Long id;
    private Long idTsa;
    private String name;
    private String accountId;
    private String phoneNumber;
    private String integration;
    private String identifier;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
