/*
 * Maps report endpoints onto ReportService and ScheduleService. Most endpoints read an init date
 * and an end date from the request body and hand them to a single service method, taking the
 * company or account from the path where one is needed. Results are returned as the service's Mono
 * or Flux, and WebFlux serializes them when they emit. The time-response endpoint also adds
 * logging around the schedule lookup.
 */
package com.welterex.controller;

import com.welterex.tsa.DTO.ConversationsCountDTO;
import com.welterex.tsa.DTO.ObservationCountDTO;
import com.welterex.tsa.DTO.RequestReportCountConversationsDTO;
import com.welterex.tsa.DTO.RequestReportTimeResponseDTO;
import com.welterex.tsa.models.Schedules.ScheduleModel;
import com.welterex.tsa.service.ReportService;
import com.welterex.tsa.service.ScheduleService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RestController
@RequestMapping("api/ms/reports")
public class ReportsController {
  private static final Logger log = LoggerFactory.getLogger(ReportsController.class);
  private final ReportService reportService;
  private final ScheduleService scheduleService;

  
  public ReportsController(ReportService reportService, ScheduleService scheduleService) {
    this.reportService = reportService;
    this.scheduleService = scheduleService;
  }

  @PostMapping("/daily-conversations/{empresa}")
  public Mono<List<ConversationsCountDTO>> getConversationsCount(@PathVariable String empresa,
                                                                 @RequestBody RequestReportCountConversationsDTO body) {
    // The path value empresa goes first, followed by the two dates from the body.
    return reportService.getConversationsCount(
        empresa,
        body.getInitDate(),
        body.getEndDate());
  }
  @PostMapping("daily-conversations-labels/{empresa}")
  public Flux<?> getConversationsLabelsReport(@PathVariable String empresa,
                                                                 @RequestBody RequestReportCountConversationsDTO body){
    // The return type is a wildcard Flux, so whatever elements the service emits are serialized as
    // a JSON array.
    return reportService.getConversationLabelsCountByDateAndAccountId(empresa, body.getInitDate(), body.getEndDate());
  }

  @PostMapping("/interactions-count")
  public Mono<Integer> getInteractionsCount(@RequestBody RequestReportCountConversationsDTO body) {
    // The count endpoints below take no company in the path, so only the body's date range reaches
    // the service.
    return reportService.obtenerInteracciones(body.getInitDate(), body.getEndDate());
  }
  @PostMapping("/personas-count")
  public Mono<Integer> getPersonasAtendidasCount(@RequestBody RequestReportCountConversationsDTO body) {
    return reportService.obtenerPersonasAtendidas(body.getInitDate(), body.getEndDate());
  }
  @PostMapping("/observation-count")
  public Flux<ObservationCountDTO> getObservationCounts(@RequestBody RequestReportCountConversationsDTO body) {
    return reportService.getConversationObservationByDateRange(body.getInitDate(), body.getEndDate());
  }


  @PostMapping("/time-response/{account_id}")
public ResponseEntity<Mono<List<ScheduleModel>>> getDataTimeResponse(
        @RequestBody RequestReportTimeResponseDTO body,
        @PathVariable String account_id) {

    log.info("📥 [ReportsController] Recibiendo request /time-response: initDate={}, endDate={}",
            body.getInitDate(), body.getEndDate());

    Mono<List<ScheduleModel>> schedules = scheduleService.getScheduleByDate(
            body.getInitDate(),
            body.getEndDate(),
            account_id
    )
    .doOnSubscribe(sub -> log.info("➡️ [ReportsController] Consultando horarios en BD..."))
    .doOnNext(schedule -> log.debug("🔎 [ReportsController] Registro recibido: {}", schedule))
    .doOnError(e -> log.error("❌ [ReportsController] Error obteniendo schedules", e));

    // The 200 status is set when the entity is built, before any query runs. WebFlux subscribes to
    // the nested Mono when it writes the body, and that is when the logging hooks above fire.
    return ResponseEntity.ok(schedules);
}

}
