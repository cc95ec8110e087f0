package com.drariren.iranhdm.Tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the signed-in account from the "session" preferences. id, phone and presenter are stored
 * coded, the other keys as received; getX(true) gives the coded form and getX(false) the plain one.
 */
public class SessionManager {

    private static SharedPreferences prefs() {
        return G.context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    private static String stored(String key, boolean storedCoded, boolean coded, String none) {
        String value = prefs().getString(key, null);
        if (value == null) return none;
        if (storedCoded == coded) return value;
        return coded ? Coding.getCoded(value) : Coding.DecodeV(value);
    }

    /** "00" coded, or "0" plain, when no account is stored. */
    public static String getAccountId(boolean coded) {
        return stored("id", true, coded, coded ? "00" : "0");
    }

    public static String getPhone(boolean coded) {
        return stored("phone", true, coded, "");
    }

    public static String getPresenterCode(boolean coded) {
        return stored("presenter", true, coded, "0");
    }

    public static String getName(boolean coded) {
        return stored("name", false, coded, "");
    }

    public static String getFamily(boolean coded) {
        return stored("family", false, coded, "");
    }

    public static String getAvatar(boolean coded) {
        return stored("avatar", false, coded, "");
    }

    public static String getMale(boolean coded) {
        return stored("male", false, coded, "0");
    }

    public static String getCityCode(boolean coded) {
        return stored("cityCode", false, coded, "0");
    }

    public static String getUserName(boolean coded) {
        return stored("userName", false, coded, "");
    }

    public static String getNationalCode(boolean coded) {
        return stored("nationalCode", false, coded, "");
    }

    public static String getSlogan(boolean coded) {
        return stored("slogan", false, coded, "");
    }

    /** The birth date in epoch milliseconds, 0 when none is stored. */
    public static long getBirthDate() {
        try {
            return Long.parseLong(prefs().getString("birthDate", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void clearSession() {
        prefs().edit().clear().apply();
    }
}
