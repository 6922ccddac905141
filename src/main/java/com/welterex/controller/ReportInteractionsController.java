/*
 * Serves interaction reports for a date range in two forms: a paged result selected through a JSON
 * body, and a full CSV download streamed straight into the HTTP response. Both hand the query to
 * InteractionReportService. The first uses the overload that takes a page and size, and the second
 * uses the overload that returns a Flux of report rows.
 */
package com.welterex.controller;

import com.welterex.tsa.entity.views.ViewInteractionsReport;
import com.welterex.tsa.service.InteractionReportService;
import com.welterex.tsa.utils.CsvUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RestController
@RequestMapping("report-interactions")
public class ReportInteractionsController {

  private static final Logger log = LoggerFactory.getLogger(ReportInteractionsController.class);
  private final InteractionReportService interactionReportService;

  public ReportInteractionsController(InteractionReportService interactionReportService) {
    this.interactionReportService = interactionReportService;
  }
  @PostMapping("mxtws2024/interactions")
  public Mono<?> getInteractionsReport(@RequestBody Map body) {
    log.info("getInteractionsReport: {}", body);
    // The raw map holds Jackson's own types, so page and size must arrive as JSON integers. A
    // string value fails the cast, and a missing key fails on unboxing. The dates are passed on as
    // strings without parsing.
    int page =(int)body.get("page");
    int size=(int)body.get("size");
    String initDate=(String)body.get("startDate");
    String endDate=(String)body.get("endDate");
    return interactionReportService.getInteractionsReport(page , size, initDate, endDate);
  }

  @GetMapping("/mxtws2024/export-csv")
  public Mono<Void> exportToCSV(@RequestParam String initDate, @RequestParam String endDate, ServerHttpResponse response) {
    log.info("exportToCSV: initDate={}, endDate={}", initDate, endDate);

    // An attachment disposition with a binary content type makes browsers save the response as a
    // file instead of displaying it.
    response.getHeaders().set(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"ReporteEstadisticas.csv\"");
    response.getHeaders().set(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM_VALUE);

    Flux<ViewInteractionsReport> reports = interactionReportService.getInteractionsReport(initDate, endDate);

    // UTF-8 BOM so spreadsheet tools detect the encoding
    byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    DefaultDataBufferFactory bufferFactory = new DefaultDataBufferFactory();
    DataBuffer bomBuffer = bufferFactory.wrap(bom);
    // The header names fourteen columns, and CsvUtils.convertToCSV must emit its values in the
    // same order for the rows to line up under them.
    DataBuffer header = bufferFactory.wrap("Sistema id,identificación,conversación id,fecha de creación,hora de creación,teléfono,fecha de la primera asignación,hora de la primera asignación,fecha de la última asignación,hora de la última asignación,canal,sub canal, tipo sub canal,derivado asesor\n".getBytes(StandardCharsets.UTF_8));

    // Each report becomes its own buffer, and a newline is added here after the converted line.
    Flux<DataBuffer> dataBufferFlux = reports.map(report -> {
      log.info("Processing report: {}", report);
      String csvLine = CsvUtils.convertToCSV(report);
      byte[] bytes = (csvLine + "\n").getBytes(StandardCharsets.UTF_8);
      return bufferFactory.wrap(bytes);
    });

    // Flux.concat subscribes to each source only after the previous one finishes. The BOM
    // therefore always comes before the header, and the header before the first row. Rows are
    // written as the service emits them rather than collected first.
    Flux<DataBuffer> result = Flux.concat(Mono.just(bomBuffer), Mono.just(header), dataBufferFlux);

    return response.writeWith(result);
  }


}
