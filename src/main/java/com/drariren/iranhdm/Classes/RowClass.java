/*
 * Parses one layout row: its number and type, and up to four content slots, each built as a
 * RowContent.
 */
package com.drariren.iranhdm.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class RowClass {
    public String rowNo,id;
    public int rowType;
    public RowContent content1 = null,content2 = null,content3 = null,content4 = null;

    public RowClass() {

    }

    public RowClass(JSONObject jsonObject) throws JSONException {
        rowNo = jsonObject.getString("rowNo");
        rowType = jsonObject.getInt("rowType");
        // The contents value is JSON encoded as a string, so it is read with getString and parsed
        // again. Each contentN inside it is also a string that is parsed a second time.
        JSONObject contents = new JSONObject(jsonObject.getString("contents"));
        // A missing slot key leaves that slot null, so each slot must be checked before use. The
        // no-argument constructor leaves rowNo and all slots null.
        if (contents.has("content1")) {
            JSONObject c1 = new JSONObject(contents.getString("content1"));
            content1 = new RowContent(c1);
        }
        if (contents.has("content2")) {
            JSONObject c2 = new JSONObject(contents.getString("content2"));
            content2 = new RowContent(c2);
        }
        if (contents.has("content3")) {
            JSONObject c3 = new JSONObject(contents.getString("content3"));
            content3 = new RowContent(c3);
        }
        if (contents.has("content4")) {
            JSONObject c4 = new JSONObject(contents.getString("content4"));
            content4 = new RowContent(c4);

        }

    }
}
