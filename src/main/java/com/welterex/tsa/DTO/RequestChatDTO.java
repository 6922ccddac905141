package com.welterex.tsa.DTO;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * DTO que representa el cuerpo de la solicitud al endpoint
 * /api/ms/assignChats/company
 */
@Data
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class RequestChatDTO {
    /**
     * Identificador de la empresa (accountId) para la que
     * se desea ejecutar la asignación round-robin.
     */
    private String idCompany;
}
