/*
 * Opens "cities.db" at version 1. SQLiteOpenHelper runs onCreate only when the file does not exist
 * yet; onCreate builds the city table and loads it row by row from the CSV. Every public query
 * goes through list, which returns the first column of each result row; one returns the first of
 * those values, or "" when nothing matches.
 */
package com.drariren.iranhdm.Tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The app's own database of provinces and their cities, filled on first use from
 * assets/cities.csv (state,code,name,capital). The capital is left out of its province's city list,
 * which EditProfileActivity heads with it by itself.
 */
public class Mydatabase extends SQLiteOpenHelper {
    private final Context context;

    public Mydatabase(Context context) {
        super(context, "cities.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE city (code TEXT PRIMARY KEY, name TEXT, state TEXT, capital INTEGER)");
        // Any read or parse failure is rethrown. SQLiteOpenHelper runs onCreate inside a
        // transaction, so the table is not left half filled, and the next open tries again.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("cities.csv"), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // The split does not handle quotes. A field holding a comma shifts the columns,
                // and a line with fewer than four fields throws and aborts the whole load.
                String[] f = line.split(",");
                ContentValues row = new ContentValues();
                row.put("state", f[0]);
                row.put("code", f[1]);
                row.put("name", f[2]);
                row.put("capital", Integer.parseInt(f[3]));
                // SQLiteDatabase.insert returns -1 instead of throwing when a row breaks the
                // primary key, so only the first row for a duplicate code is kept.
                db.insert("city", null, row);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private ArrayList<String> list(String sql, String... args) {
        ArrayList<String> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    private String one(String sql, String arg) {
        ArrayList<String> out = list(sql, arg);
        return out.isEmpty() ? "" : out.get(0);
    }

    public ArrayList<String> getStates() {
        // Each province appears once, ordered by its smallest city code. For example, rows
        // (A,"02"), (B,"01") and (A,"03") give B, then A.
        return list("SELECT state FROM city GROUP BY state ORDER BY MIN(code)");
    }

    public ArrayList<String> getCitys(String state) {
        // Only rows with capital 0 are listed, so a province's capital never appears in its city
        // list.
        return list("SELECT name FROM city WHERE state = ? AND capital = 0 ORDER BY code", state);
    }

    public String getStateName(String cityCode) {
        return one("SELECT state FROM city WHERE code = ?", cityCode);
    }

    public String getCityName(String cityCode) {
        return one("SELECT name FROM city WHERE code = ?", cityCode);
    }

    public String getCityCode(String city) {
        // City names need not be unique, so the lowest code among cities of that name is returned.
        return one("SELECT code FROM city WHERE name = ? ORDER BY code", city);
    }
}
