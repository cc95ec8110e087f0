/*
 * Holds one article read from a JSON object; every key is read with getString, so a missing key
 * makes the constructor throw JSONException.
 */
package com.drariren.iranhdm.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Article {
    public String title,date,desc,feId,pic,id;

    public Article(JSONObject jsonObject) throws JSONException {
        title = jsonObject.getString("title");
        date = jsonObject.getString("date");
        desc = jsonObject.getString("lead");
        feId = jsonObject.getString("feId");
        pic = jsonObject.getString("pic");
        id = jsonObject.getString("id");
    }
}
