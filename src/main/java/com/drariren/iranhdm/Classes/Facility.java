/*
 * Holds a facility's name, feId, picture path and id, each read with getString, so a missing key
 * throws JSONException.
 */
package com.drariren.iranhdm.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Facility {
    public String name,feId,pic,id;

    public Facility(JSONObject jsonObject) throws JSONException {
        name = jsonObject.getString("name");
        feId = jsonObject.getString("feId");
        pic = jsonObject.getString("pic");
        id = jsonObject.getString("id");
    }
}
