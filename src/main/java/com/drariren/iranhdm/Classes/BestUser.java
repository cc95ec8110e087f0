/*
 * Holds one user entry read from JSON. Name, feId, id and avatar pass through Coding.DecodeV,
 * while mf is kept as read. Any missing key throws JSONException.
 */
package com.drariren.iranhdm.Classes;

import com.drariren.iranhdm.Tools.Coding;

import org.json.JSONException;
import org.json.JSONObject;

public class BestUser {
    public String avatar,name,feId,id,mf;

    public BestUser(JSONObject jsonObject) throws JSONException {
        name = Coding.DecodeV(jsonObject.getString("name"));
        feId = Coding.DecodeV(jsonObject.getString("feId"));
        id = Coding.DecodeV(jsonObject.getString("id"));
        avatar = Coding.DecodeV(jsonObject.getString("avatar"));
        mf = jsonObject.getString("mf");

    }
}
