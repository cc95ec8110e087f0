/*
 * Holds a category's title and id, plus a selected flag.
 */
package com.drariren.iranhdm.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentCategory {
    public String title,id;
    public boolean selected = false;

    public ContentCategory() {

    }
    public ContentCategory(JSONObject jsonObject) throws JSONException {
        // When both keys exist, desc wins over title. The no-argument constructor leaves title and
        // id null.
        title = jsonObject.has("desc")?jsonObject.getString("desc"):jsonObject.getString("title");
        id = jsonObject.getString("id");
    }
}
