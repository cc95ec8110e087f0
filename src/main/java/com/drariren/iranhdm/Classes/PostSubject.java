/*
 * Holds a post subject: its id, its desc stored as name, and a limit.
 */
package com.drariren.iranhdm.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class PostSubject {
    public long id;
    public String name;
    public int limit;
    public String attachTypes, attachFormat, attachText;

    public PostSubject(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getLong("id");
        name = jsonObject.getString("desc");
        // The attachment fields are read only when text exists, and then types and formats are
        // required too. Without text, all three stay null.
        if (jsonObject.has("text")) {
            attachText = jsonObject.getString("text");
            attachTypes = jsonObject.getString("types");
            attachFormat = jsonObject.getString("formats");
        }
        limit = jsonObject.getInt("limit");
    }
}
