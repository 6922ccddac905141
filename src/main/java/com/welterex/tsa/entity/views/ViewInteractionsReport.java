/*
 * Row model that Spring Data Relational maps onto view_interactions_report, one instance per row,
 * with each field bound to the column named in its annotation. Creation and assignment dates and
 * times arrive as separate strings, while createdDateTime is the one typed timestamp. The class is
 * Serializable so instances can go where Java serialization is required.
 */
package com.welterex.tsa.entity.views;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Table ("view_interactions_report")
public class ViewInteractionsReport implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column ("id_sistema")
    private Long idSistema;

    // persona
    @Column ("nickname")
    private String nickname;

    @Column ("identification")
    private String identification;

    @Column ("conversation_id")
    private String conversationId;

    @Column ("created_date_time")
    private LocalDateTime createdDateTime;

    @Column ("creation_date")
    private String creationDate;

    @Column ("creation_time")
    private String creationTime;

    @Column ("phone")
    private String phone;

    // tiempos
    @Column ("first_assignment_date")
    private String firstAssignmentDate;

    @Column ("first_assignment_time")
    private String firstAssignmentTime;

    @Column ("last_assignment_date")
    private String lastAssignmentDate;

    @Column ("last_assignment_time")
    private String lastAssignmentTime;

    // canales
    @Column ("canal")
    private String canal;

    @Column ("sub_canal")
    private String subCanal;

    // The Java name subCanalType differs from its column tipo_sub_canal, so this annotation alone
    // keeps the mapping.
    @Column ("tipo_sub_canal")
    private String subCanalType;

    // derivado
    @Column ("derivado_asesor")
    private String derivadoAsesor;
}
