/*
 * Holds a person record read from JSON. Name comes from the title key, and date1 and date2 come
 * from date and date2, all as strings.
 */
package com.drariren.iranhdm.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Shahid {
    public String name,feId,id,pic,date1,date2;

    public Shahid(JSONObject jsonObject) throws JSONException {
        name = jsonObject.getString("title");
        feId = jsonObject.getString("feId");
        id = jsonObject.getString("id");
        pic = jsonObject.getString("pic");
        date1 = jsonObject.getString("date");
        date2 = jsonObject.getString("date2");
    }
}
