/*
 * Maps t_interactions, with camelCase fields on snake_case columns; a null id is left for the
 * database to fill on insert.
 */
package com.welterex.tsa.entity;

import java.time.LocalDateTime;

import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * One client interaction, as the channels post it; view_interactions_report reads these rows.
 */
@Data
@Table("t_interactions")
public class TInteractions {

    @Id
    private Long id;
    private String nickname;
    private String identification;
    private String conversationId;
    private String phone;
    private LocalDateTime firstAssignmentAt;
    private LocalDateTime lastAssignmentAt;
    private String canal;
    private String subCanal;
    private String tipoSubCanal;
    private String derivadoAsesor;
    private String observations;
    private String account;
    /**
     * Set when the object is built, not when the row is inserted, so an object built early keeps
     * that earlier time.
     */
    private LocalDateTime createdAt = LocalDateTime.now();
}
