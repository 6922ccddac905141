/*
 * Declares report queries over a date range. Per callback id, it gives conversation counts and
 * label counts. It also gives two Integer totals (obtenerInteracciones, obtenerPersonasAtendidas)
 * and observation counts. Conversation counts arrive as one list in a Mono, while label and
 * observation rows are streamed.
 */
package com.welterex.tsa.service;

import com.welterex.tsa.DTO.ConversationLabelsCountDTO;
import com.welterex.tsa.DTO.ConversationsCountDTO;
import com.welterex.tsa.DTO.ObservationCountDTO;

import java.time.LocalDate;
import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface ReportService {

    Mono<List<ConversationsCountDTO>> getConversationsCount(String callbackId, LocalDate startDate, LocalDate endDate);

    Flux<ConversationLabelsCountDTO> getConversationLabelsCountByDateAndAccountId(String callbackId, LocalDate startDate, LocalDate endDate);
    Mono<Integer> obtenerInteracciones(LocalDate startDate, LocalDate endDate);
    Mono<Integer> obtenerPersonasAtendidas(LocalDate startDate, LocalDate endDate);
    Flux<ObservationCountDTO> getConversationObservationByDateRange(LocalDate startDate, LocalDate endDate);


}
