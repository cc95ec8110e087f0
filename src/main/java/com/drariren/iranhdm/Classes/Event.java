/*
 * Holds an event's title and id, with its day, month and year kept as strings.
 */
package com.drariren.iranhdm.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    public String title,id;
    public String day,year,month;

    public Event(JSONObject jsonObject) throws JSONException {
        // When both keys exist, desc wins over title. The empty constructor leaves every field
        // null.
        title = jsonObject.has("desc")?jsonObject.getString("desc"):jsonObject.getString("title");
        id = jsonObject.getString("id");
        day = jsonObject.getString("day");
        year = jsonObject.getString("year");
        month = jsonObject.getString("month");
    }
    public Event() {}
}
