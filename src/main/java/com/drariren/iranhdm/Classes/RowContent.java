/*
 * Holds one content cell of a row: a title, two picture paths with their feIds, an id, a type, and
 * the open and layout settings.
 */
package com.drariren.iranhdm.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class RowContent {
    public String title = "",pic2 = "",feId2,pic4 = "",feId4,id,type;
    public long data;
    public int openType,layoutType;
    public boolean openCat;

    public RowContent(JSONObject jsonObject) throws JSONException {
        // Only name is optional, and without it title keeps its empty default. Every other key is
        // required, so a missing one throws JSONException.
        if (jsonObject.has("name"))
            title = jsonObject.getString("name");
        pic2 = jsonObject.getString("pic2");
        pic4 = jsonObject.getString("pic4");
        feId2 = jsonObject.getString("feId2");
        feId4 = jsonObject.getString("feId4");
        openCat = jsonObject.getBoolean("openCat");
        id = jsonObject.getString("id");
        type = jsonObject.getString("type");
        openType = jsonObject.getInt("openType");
        layoutType = jsonObject.getInt("layoutType");
        data = jsonObject.getLong("data");

    }
}
