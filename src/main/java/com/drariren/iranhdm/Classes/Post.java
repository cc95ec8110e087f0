/*
 * Builds a post from a server JSON object, running most strings through Coding.DecodeV and turning
 * the date into a Persian date string. Required keys come first; optional groups are read only
 * when a marker key is present, and unread fields keep their defaults.
 */
package com.drariren.iranhdm.Classes;

import com.drariren.iranhdm.Tools.Coding;
import com.drariren.iranhdm.Tools.PersianCalendar;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Post {
    public int mf = 1;
    public String title;
    public String feId;
    public String pic;
    public String type;
    public String id;
    public String date;
    public int status = 1;
    public String statusDesc = "";
    public String avatar,avFeId;
    public String name;
    // content
    public String accId;
    public double rate;
    public String content,video;
    public int myRate;
    public boolean rated,reported,fav;
    // adminControl
    public boolean isAdmin = false;

    public Post(JSONObject jsonObject) throws JSONException {
        // Title is read from the type key and type from attachType, so neither field comes from a
        // key of its own name.
        title = Coding.DecodeV(jsonObject.getString("type"));
        feId = Coding.DecodeV(jsonObject.getString("feId"));
        pic = Coding.DecodeV(jsonObject.getString("pic"));
        type = Coding.DecodeV(jsonObject.getString("attachType"));
        id = Coding.DecodeV(jsonObject.getString("id"));
        // Date arrives as milliseconds since the epoch, as java.util.Date expects, and only the
        // formatted text is stored.
        date = PersianCalendar.getPersianDate(new Date(jsonObject.getLong("date")));
        if (jsonObject.has("status")) {
            status = jsonObject.getInt("status");
        }
        if (jsonObject.has("statusDesc")) {
            statusDesc = jsonObject.getString("statusDesc");

        }
        // Avatar marks a group: when it is present, avatarFeId and name must also be present, or
        // getString throws.
        if (jsonObject.has("avatar")) {
            avatar = Coding.DecodeV(jsonObject.getString("avatar"));
            avFeId = Coding.DecodeV(jsonObject.getString("avatarFeId"));
            name = Coding.DecodeV(jsonObject.getString("name"));
        }
        if (jsonObject.has("mf")) {
            mf = jsonObject.getInt("mf");
        }
        // Content marks the detail group. With it, accId, video, the three booleans and rate
        // become required, while myRate falls back to 0. Rate is decoded and then parsed, so
        // non-numeric text raises NumberFormatException rather than JSONException.
        if (jsonObject.has("content")) {
            accId = Coding.DecodeV(jsonObject.getString("accId"));
            content = Coding.DecodeV(jsonObject.getString("content"));
            video = Coding.DecodeV(jsonObject.getString("video"));
            rated = jsonObject.getBoolean("rated");
            reported = jsonObject.getBoolean("reported");
            fav = jsonObject.getBoolean("fav");
            myRate = jsonObject.has("myRate")?jsonObject.getInt("myRate"):0;
            rate = Double.parseDouble(Coding.DecodeV(jsonObject.getString("rate")));
        }
        if (jsonObject.has("isAdmin")) {
            isAdmin = jsonObject.getBoolean("isAdmin");
        }
    }
}
