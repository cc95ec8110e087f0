/*
 * Holds one reservation slot parsed from JSON, without letting parse errors escape.
 */
package com.drariren.iranhdm.Classes;

import org.json.JSONObject;

public class ReserveDate {
    /**
     * Only count is initialised to 1; remindCount starts at 0.
     */
    public int remindCount,count = 1;
    public String time,date;
    public long timestamp;
    public boolean selected = false;

    public ReserveDate(JSONObject jsonObject) {
        try {
            // Errors are printed, not thrown. Keys read before a failing one keep their values and
            // later fields keep their defaults; for example, a missing time leaves time and date
            // null and timestamp 0.
            remindCount = jsonObject.getInt("remindCount");
            time = jsonObject.getString("time");
            date = jsonObject.getString("date");
            timestamp = jsonObject.getLong("timestamp");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
