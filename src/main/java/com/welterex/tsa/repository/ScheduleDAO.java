/*
 * Reactive R2DBC repository that rebuilds, for each day of a date range, the opening-hours
 * schedule in force for one account. The schedule is resolved from the versioned rows of
 * service_agent.t_schedules.
 */
package com.welterex.tsa.repository;

import com.welterex.tsa.models.Schedules.ScheduleModel;

import java.time.LocalDateTime;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;

public interface ScheduleDAO extends R2dbcRepository<ScheduleModel, Long> {

    /**
     * generate_series yields one date per day from initDate to endDate inclusive, dropping the
     * time part. For each date, DISTINCT ON with created_at DESC keeps, per day_of_week, the
     * newest row created up to 23:59:59 of that date, so an edit applies from its creation day
     * onward. Every date carries one row per day_of_week, not only its own weekday: three dates
     * with seven weekday rows give 21 rows, ordered by date and then weekday.
     */
    @Query("""
        WITH date_range AS (
                SELECT generate_series(
                    CAST(:initDate AS date),
                    CAST(:endDate AS date),
                    interval '1 day'
                )::date AS target_date
            ),
            schedule_with_dates AS (
                SELECT
                    d.target_date,
                    s.*
                FROM date_range d
                CROSS JOIN LATERAL (
                    SELECT DISTINCT ON (sc.account_id, sc.day_of_week)  -- ¡Cambio importante aquí!
                        sc.day_of_week,
                        sc.closed_all_day,
                        sc.open_hour,
                        sc.open_minutes,
                        sc.close_hour,
                        sc.close_minutes,
                        sc.open_all_day,
                        sc.created_at,
                        sc.account_id
                    FROM service_agent.t_schedules sc
                    WHERE sc.account_id = :accountId  -- Filtro importante
                    AND sc.created_at <= d.target_date + interval '1 day' - interval '1 second'
                    ORDER BY sc.account_id, sc.day_of_week, sc.created_at DESC  -- Orden actualizado
                ) s
            )
            SELECT *
            FROM schedule_with_dates
            WHERE account_id = :accountId
            ORDER BY target_date, day_of_week
        """)
    Flux<ScheduleModel> getScheduleByDate(
            LocalDateTime initDate,
            LocalDateTime endDate,
            String accountId);
}
