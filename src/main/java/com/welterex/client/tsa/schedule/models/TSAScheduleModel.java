/*
 * Carries one inbox's weekly opening schedule: the account and inbox ids plus a list of per-day
 * entries. Lombok generates the accessors, equals, hashCode, toString and both constructors.
 */
package com.welterex.client.tsa.schedule.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TSAScheduleModel {

  private String account_id;
  private String inbox_id;
  private List<Working_hours> working_hours;

  @Data
  @AllArgsConstructor
  @NoArgsConstructor
  public static class Working_hours {
    private Long day_of_week;
    private Boolean closed_all_day;
    private Long open_hour;
    private Long open_minutes;
    private Long close_hour;
    private Long close_minutes;
    private Boolean open_all_day;
  }

}
