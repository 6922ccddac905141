/*
 * Maps one row of the t_schedules table for Spring Data and carries the same row as JSON with
 * snake_case keys, while Lombok supplies the accessors, both constructors, equality and toString.
 */
package com.welterex.tsa.models.Schedules;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Table(name = "t_schedules")
@Getter
@Setter
@AllArgsConstructor
@ToString
@NoArgsConstructor
@EqualsAndHashCode
public class ScheduleModel implements Serializable {

    @Serial
    private static final long serialVersionUID = -4037968281681509058L;

    @Id
    private Long id;

    @JsonProperty("day_of_week")
    private Long dayOfWeek;

    /**
     * Primitive, so it defaults to false and is always written to JSON, whereas openAllDay is a
     * Boolean that can stay null.
     */
    @JsonProperty("closed_all_day")
    private boolean closedAllDay;

    @JsonProperty("open_hour")
    private Long openHour;

    @JsonProperty("open_minutes")
    private Long openMinutes;

    @JsonProperty("close_hour")
    private Long closeHour;

    @JsonProperty("close_minutes")
    private Long closeMinutes;

    @JsonProperty("open_all_day")
    private Boolean openAllDay;

    /**
     * Read and written as local date-time text to whole seconds, with no zone and no fraction.
     */
    @JsonProperty("created_at")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private LocalDateTime createdAt;

    @JsonProperty("account_id")
    private String accountId;

}
