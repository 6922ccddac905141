package com.welterex.tsa.DTO;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ScheduleDTO {

    private Long id;
    @JsonProperty("target_date")
    private LocalDate targetDate; // Fecha objetivo
    @JsonProperty("day_of_week")
    private Long dayOfWeek; // Día de la semana
    @JsonProperty("closed_all_day")
    private boolean closedAllDay; // Indica si el día está cerrado todo el día
    @JsonProperty("open_hour")
    private Long openHour; // Hora de apertura
    @JsonProperty("open_minutes")
    private Long openMinutes; // Minutos de apertura
    @JsonProperty("close_hour")
    private Long closeHour; // Hora de cierre
    @JsonProperty("close_minutes")
    private Long closeMinutes; // Minutos de cierre
    @JsonProperty("open_all_day")
    private Boolean openAllDay; // Indica si permanecen abiertos todo el día
    @JsonProperty("created_at")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private LocalDateTime createdAt;
    @JsonProperty("account_id")
    private String accountId;
}
