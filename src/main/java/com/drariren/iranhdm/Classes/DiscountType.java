/*
 * Holds a discount type read from JSON. Percent is read as an int and id as a long, and any
 * missing or mistyped key makes the constructor throw.
 */
package com.drariren.iranhdm.Classes;

import org.json.JSONObject;

public class DiscountType {
    public String description,label,title;
    public int percent;
    public long id;

    public DiscountType(JSONObject jsonObject) throws Exception {
        description = jsonObject.getString("description");
        label = jsonObject.getString("label");
        title = jsonObject.getString("title");
        percent = jsonObject.getInt("percent");
        id = jsonObject.getLong("id");
    }
}
