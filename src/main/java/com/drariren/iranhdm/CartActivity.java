/*
 * Loads the signed-in account's cart from the server, lists its items, shows the summed price and
 * discount, and starts payment. onCreate calls initView, then getCart. getCart sends the request
 * and CartTask parses the reply on the UI thread: it fills carts, builds totPrice and totDiscount,
 * and stores facilityReserveId. The pay button passes those fields to getBpReFId, and RefTask
 * opens the returned token in a view intent. delete shows a confirmation dialog, and DeleteTask
 * reloads the cart through getCart once the server reports success.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drariren.iranhdm.Adapters.CartAdapter;
import com.drariren.iranhdm.Classes.Cart;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.MyToast;
import com.drariren.iranhdm.Tools.SessionManager;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.TypefaceUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity extends AppCompatActivity {
    Activity activity;
    RecyclerView recyclerView;
    /**
     * List handed to CartAdapter in initView; it is cleared in getCart and refilled in CartTask,
     * and notifyDataSetChanged follows each change.
     */
    ArrayList<Cart> carts = new ArrayList<>();
    CartAdapter adapter;
    Button payCost;
    /**
     * Running sums over the loaded items, rebuilt from zero on each CartTask result and read again
     * when the pay button is clicked.
     */
    long totPrice = 0;
    long totDiscount = 0;
    /**
     * Taken from the last cart reply and sent with getBpReFId, so payment must follow a completed
     * cart load.
     */
    long facilityReserveId = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        ChangeFont.setFont(this, getWindow().getDecorView(), ChangeFont.SANS);
        activity = this;
        // initView must run first because getCart calls notifyDataSetChanged on the adapter it
        // creates.
        initView();
        getCart();
    }


    void initView() {
        payCost = findViewById(R.id.payCost);
        recyclerView = findViewById(R.id.cartRecycler);
        adapter = new CartAdapter(carts, activity, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        // Opens MainActivity on the ticket tab, and finishAffinity closes this activity together
        // with the others below it in the task.
        findViewById(R.id.returnFacility).setOnClickListener(view -> {
            Intent main = new Intent(activity, MainActivity.class);
            main.putExtra("Tab", MainActivity.TICKET_TAB);
            startActivity(main);
            finishAffinity();
        });
    }

    void getCart() {
        // Emptying the list before the request keeps a reload, for example after a delete, from
        // appending items to the old ones.
        carts.clear();
        adapter.notifyDataSetChanged();
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getCartDetail", true);
        connectToNet.setParametrs(SessionManager.getAccountId(false));
        new CartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    /**
     * The server call is sent only from the dialog's delete button; dismissing the dialog any
     * other way sends nothing.
     */
    public void delete(String id) {
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_delete);

        ChangeFont.setFont(activity, d.getWindow().getDecorView(), ChangeFont.SANS);

        d.findViewById(R.id.delete).setOnClickListener(view -> {
            ConnectToNet connectToNet = new ConnectToNet();
            connectToNet.setMethod("deleteReserveDetail");
            connectToNet.setParametrs(SessionManager.getAccountId(false));
            // Parameters go in order: account id first, then the item id.
            connectToNet.setParametrs(id);
            // The dialog is passed in so that DeleteTask can close it only after the server
            // confirms the delete.
            new DeleteTask(d).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
        });
        d.show();
    }

    /**
     * Sends account id, reserve id and the amount to pay, in that order; RefTask turns the reply
     * into a payment intent.
     */
    void getBpReFId(long tPrice) {
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getBpReFId");
        connectToNet.setParametrs(SessionManager.getAccountId(false));
        connectToNet.setParametrs(facilityReserveId);
        connectToNet.setParametrs(tPrice);
        new RefTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    class CartTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // Resets the totals so a reload does not add onto sums from an earlier reply.
                totPrice = 0L;
                totDiscount = 0L;
                JSONObject objs = new JSONObject(s);
                JSONArray jrs = objs.getJSONArray("carts");
                // The server's count, not the array length, chooses between the item views and the
                // empty-cart view.
                if (objs.getInt("count") > 0) {
                    findViewById(R.id.noCart).setVisibility(View.GONE);
                    findViewById(R.id.cartWarning).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnParent).setVisibility(View.VISIBLE);
                    findViewById(R.id.priceParent).setVisibility(View.VISIBLE);

                    for (int i = 0; i < jrs.length(); i++) {
                        JSONObject inside = new JSONObject(jrs.getString(i));
                        Cart cart = new Cart(inside);
                        // Each item's discount and price are added as longs; for example items
                        // priced 150000 and 100000 with discount 50000 give totPrice 250000 and
                        // totDiscount 50000.
                        totDiscount += cart.discountLong;
                        totPrice += cart.priceLong;
                        carts.add(cart);
                        adapter.notifyDataSetChanged();
                    }
                    // Text and listener are set only when the summed price is positive. The labels
                    // then show the amount divided by 10 with integer division, with commas added:
                    // (250000 − 50000) / 10 gives 20,000, and the discount label gives 5,000.
                    if (totPrice > 0) {
                        payCost.setText(R.string.payment);
                        payCost.setOnClickListener(view -> {
                            // totPrice and totDiscount are fields, so the amount is computed from
                            // their values at click time.
                            getBpReFId(totPrice - totDiscount);
                        });
                    }

                    ((TextView) findViewById(R.id.totCost)).setText(String.format(getResources().getString(R.string.priceTomanF), String.valueOf(TypefaceUtil.addCommasToNumericString((totPrice - totDiscount) / 10))));
                    ((TextView) findViewById(R.id.totDiscount)).setText(String.format(getResources().getString(R.string.totDiscountTomanF), String.valueOf(TypefaceUtil.addCommasToNumericString(totDiscount / 10))));
                } else {
                    findViewById(R.id.noCart).setVisibility(View.VISIBLE);
                    findViewById(R.id.cartWarning).setVisibility(View.GONE);
                    findViewById(R.id.btnParent).setVisibility(View.GONE);
                    findViewById(R.id.priceParent).setVisibility(View.GONE);
                }
                // Read after both branches, so an empty cart also updates the id; a missing key
                // throws and leaves the earlier id in place.
                facilityReserveId = objs.getLong("facilityReserveId");
            } catch (JSONException jj) {
                jj.printStackTrace();
            }
        }
    }

    public class DeleteTask extends AsyncTask<ConnectToNet, Void, String> {
        Dialog d;

        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        DeleteTask(Dialog d) {
            this.d = d;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject result = new JSONObject(s);
                // On success the cart is reloaded so the list and totals match the server.
                if (result.getBoolean("result")) {
                    d.dismiss();
                    getCart();
                } else {
                    // On a false result the dialog stays open, so the user can try again.
                    MyToast.createText(activity, R.string.serverError, Toast.LENGTH_LONG);
                }
            } catch (JSONException j) {
                ShowLog.show("ee", j.toString());
            }

        }

    }

    class RefTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject obj = new JSONObject(s);

                // The token and merchantId from the reply are appended unencoded to the query
                // string, and the intent hands the address to whatever app handles ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://payment-portal.example/redirect-bank?token=" + obj.getString("token") + "&mId=" + obj.getString("merchantId")));
                startActivity(i);
            } catch (JSONException jj) {
                jj.printStackTrace();
            }
        }
    }
}
