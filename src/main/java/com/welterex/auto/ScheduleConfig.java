/*
 * Supplies the company ids for scheduled assignment by splitting scheduled.task.assign on commas,
 * so "3,5" becomes [3, 5].
 */
package com.welterex.auto;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ScheduleConfig {

    @Value("#{'${scheduled.task.assign}'.split(',')}")
    private List<Long> companyIds;

    public List<Long> getCompanyIds() {
        return companyIds;
    }
}
