/*
 * Holds one slider item read from JSON.
 */
package com.drariren.iranhdm.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class SliderContent {
    public String pic,feId,id,type,title,layout = "0";

    public SliderContent(JSONObject jsonObject) throws JSONException {
        title = jsonObject.getString("title");
        pic = jsonObject.getString("pic");
        feId = jsonObject.getString("feId");
        id = jsonObject.getString("id");
        type = jsonObject.getString("type");
        // Layout is required here. On success its default of "0" is overwritten, and a missing key
        // makes the constructor throw, so the default is never seen.
        layout = jsonObject.getString("layout");
    }
}
