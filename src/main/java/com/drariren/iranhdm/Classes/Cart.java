/*
 * Holds one cart line parsed from JSON, taking its fields from the server keys facilityName,
 * inDate and personCount under shorter names.
 */
package com.drariren.iranhdm.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Cart {
    public String title,date,count,price,id,discount;
    public long priceLong,discountLong;

    public Cart(JSONObject jsonObject) throws JSONException {
        title = jsonObject.getString("facilityName");
        date = jsonObject.getString("inDate");
        count = jsonObject.getString("personCount");
        price = jsonObject.getString("price");
        discount = jsonObject.getString("discount");
        // Price and discount exist both as strings and as longs, read from separate keys; the
        // constructor does not derive one from the other.
        priceLong = jsonObject.getLong("priceLong");
        discountLong = jsonObject.getLong("discountLong");
        id = jsonObject.getString("id");
    }
}
