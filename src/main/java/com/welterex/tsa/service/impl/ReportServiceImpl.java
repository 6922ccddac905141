/*
 * Serves report figures from two DAOs. Conversation counts and label counts are scoped to a
 * company id derived from the account id through Utils.getIdEmpresa. Observation, interaction and
 * attended-person counts cover only a date range, and an empty count becomes 0.
 */
package com.welterex.tsa.service.impl;

import com.welterex.tsa.DTO.ConversationLabelsCountDTO;
import com.welterex.tsa.DTO.ConversationsCountDTO;
import com.welterex.tsa.DTO.ObservationCountDTO;
import com.welterex.tsa.repository.ConversationDAO;
import com.welterex.tsa.repository.InteractionDAO;
import com.welterex.tsa.service.ReportService;
import com.welterex.utils.FechaUtils;
import com.welterex.utils.Utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class ReportServiceImpl implements ReportService {

    private static final Logger log = LoggerFactory.getLogger( ReportServiceImpl.class );



    private final ConversationDAO conversationDao;

    @Override
    public Mono<List<ConversationsCountDTO>> getConversationsCount(String accountId, LocalDate initDate, LocalDate endDate) {
        log.info("getConversationsCount accountId: {}, initDate: {}, endDate: {}", accountId, initDate, endDate);
        String idEmpresa = Utils.getIdEmpresa(accountId);
        // Thrown synchronously, before any publisher is built, so callers see the exception at
        // call time rather than as an error signal.
        if(idEmpresa == null){
            log.error("No se ha podido obtener el id de la empresa");
            throw new RuntimeException("No se ha podido obtener el id de la empresa");
        }
        // The day range is widened to timestamps from 00:00:00 on the first day to 23:59:59 on the
        // last, so both end dates are included.
        LocalDateTime initDateLocalDateTime = initDate.atStartOfDay();
        LocalDateTime endDateLocalDateTime = endDate.atTime(23, 59, 59);

        // The collected rows are passed, together with the original dates, to
        // FechaUtils.completarDiasFaltantes before being emitted as one list.
        return conversationDao.countConversationsByDateAndAccountId(initDateLocalDateTime, endDateLocalDateTime, idEmpresa).collectList()
                .map(resultados -> FechaUtils.completarDiasFaltantes(resultados, initDate, endDate));
    }

    @Override
    public Flux<ConversationLabelsCountDTO> getConversationLabelsCountByDateAndAccountId(String accountId, LocalDate initDate, LocalDate endDate) {
      String idEmpresa = Utils.getIdEmpresa(accountId);
      log.info("consultando reporte de la empresa {}", idEmpresa);
      // The company id has already been logged at this point, even when it is null; the check then
      // throws synchronously, as in getConversationsCount.
      if(idEmpresa == null){
        log.error("No se ha podido obtener el id de la empresa");
        throw new RuntimeException("No se ha podido obtener el id de la empresa");
      }
      // Unlike the count query, this one receives plain dates, not widened timestamps.
      return conversationDao
          .findConversationLabelsCountByDateAndAccountId(initDate, endDate, idEmpresa);
    }

    /**
     * Declared after the methods but still final, and set in the constructor.
     */
    private final InteractionDAO interactionDao;

    @Override
    public Flux<ObservationCountDTO> getConversationObservationByDateRange(LocalDate initDate, LocalDate endDate) {
        return interactionDao.countObservationsByDateRange(initDate, endDate);
    }

    @Override
    public Mono<Integer> obtenerInteracciones(LocalDate initDate, LocalDate endDate) {
        // The Long count is narrowed to int; an empty result becomes 0 instead of an empty Mono.
        return interactionDao.countInteractionsByDateRange(initDate, endDate)
                .map(Long::intValue)
                .defaultIfEmpty(0);
    }

    @Override
    public Mono<Integer> obtenerPersonasAtendidas(LocalDate initDate, LocalDate endDate) {
        // Counts distinct phone numbers in the range; empty also maps to 0.
        return interactionDao.countDistinctPhonesByDateRange(initDate, endDate)
                .map(Long::intValue)
                .defaultIfEmpty(0);
    }



    public ReportServiceImpl(final ConversationDAO conversationDao, final InteractionDAO interactionDao) {
        this.conversationDao = conversationDao;
        this.interactionDao = interactionDao;
    }
}
