/*
 * Shows either a name-and-family form or, once a name is stored in the session, a facility list
 * with a cart button and a cart-count badge. onCreateView picks the layout and records the choice
 * in complete, which onActivityCreated and onResume follow. The form sends both names through
 * NameTask, which on success saves them and reopens MainActivity on this tab. The complete layout
 * loads facilities through FacilityTask into a static list and adapter, and each resume refreshes
 * the badge through CountTask.
 */
package com.drariren.iranhdm.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drariren.iranhdm.Adapters.FacilityAdapter;
import com.drariren.iranhdm.CartActivity;
import com.drariren.iranhdm.Classes.Facility;
import com.drariren.iranhdm.MainActivity;
import com.drariren.iranhdm.R;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.MyToast;
import com.drariren.iranhdm.Tools.SessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketFragment extends Fragment {
    View rootView;
    Activity context;
    boolean complete = false;
    LinearLayout cart;
    RecyclerView facilityRecyclerView;
    /**
     * Static so the static FacilityTask can reach them; all instances share them, and each
     * initView replaces the adapter.
     */
    static FacilityAdapter facilityAdapter;
    static ArrayList<Facility> facilities = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Decided once per view creation; a name saved later shows up only when the view is
        // recreated.
        complete = !SessionManager.getName(false).equals("");
        if (complete)
            rootView = inflater.inflate(R.layout.fragment_ticket_complete, container, false);
        else
            rootView = inflater.inflate(R.layout.fragment_ticket, container, false);
        return rootView;
    }

    /**
     * Runs on every resume, including a return from CartActivity, so the badge tracks cart
     * changes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (complete) {
            ConnectToNet net = new ConnectToNet();
            net.setMethod("cartCount");
            net.setParametrs(SessionManager.getAccountId(false));
            new CountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        ChangeFont.setFont(getActivity(), rootView, "sans.ttf");
        if (complete) {
            initView();
        } else {
            rootView.findViewById(R.id.commit).setOnClickListener(view -> {
                String name = ((EditText) rootView.findViewById(R.id.name)).getText().toString();
                String family = ((EditText) rootView.findViewById(R.id.family)).getText().toString();
                // Both fields must be non-empty; text is not trimmed, so spaces alone pass this
                // check.
                if (name.length() > 0 && family.length() > 0) {
                    ConnectToNet net = new ConnectToNet();
                    net.setMethod("setNameFamily");
                    net.setParametrs(SessionManager.getAccountId(false));
                    net.setParametrs(name);
                    net.setParametrs(family);
                    new NameTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
                } else {
                    MyToast.createText(context, R.string.completeNameFamily, Toast.LENGTH_LONG);
                }
            });
        }
    }

    void initView() {
        cart = rootView.findViewById(R.id.backet);
        cart.setOnClickListener(view -> {
            startActivity(new Intent(context, CartActivity.class));
        });
        facilityRecyclerView = rootView.findViewById(R.id.facilityRecycler);
        LinearLayoutManager contentLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        facilityAdapter = new FacilityAdapter(context, facilities);
        facilityRecyclerView.setLayoutManager(contentLayoutManager);
        facilityRecyclerView.setAdapter(facilityAdapter);
        // Loading starts only after the adapter is attached, since FacilityTask notifies
        // facilityAdapter.
        getFacility();
    }

    void getFacility() {
        // Cleared before requesting so a recreated view does not append a second copy of the
        // shared list.
        facilities.clear();
        ConnectToNet net = new ConnectToNet();
        net.setMethod("getFacilities", true);
        net.setParametrs(SessionManager.getAccountId(false));
        net.setParametrs("101");
        new FacilityTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
    }

    /**
     * Static, so it works only through the static facilities and facilityAdapter set up by
     * initView.
     */
    static class FacilityTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... net) {
            return net[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jObject = new JSONObject(s);
                JSONArray jArray = jObject.getJSONArray("facilities");
                for (int i = 0; i < jArray.length(); i++) {
                    // A malformed element stops the loop; elements added before it stay in the
                    // list.
                    JSONObject object = new JSONObject(jArray.getString(i));
                    facilities.add(new Facility(object));
                    facilityAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    class NameTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... net) {
            return net[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jObject = new JSONObject(s);
                // On success the name is stored, MainActivity is restarted on tab 3 and the task's
                // activities are finished. This recreates the fragment, which now reads the stored
                // name and shows the complete layout.
                if (jObject.getBoolean("result")) {
                    // The names are read from the form again when the reply arrives, not from the
                    // values that were sent.
                    context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("name", ((EditText) rootView.findViewById(R.id.name)).getText().toString())
                            .putString("family", ((EditText) rootView.findViewById(R.id.family)).getText().toString()).apply();
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("Tab", MainActivity.TICKET_TAB);
                    startActivity(intent);
                    context.finishAffinity();
                } else {
                    MyToast.createText(context, R.string.serverError, Toast.LENGTH_LONG);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyToast.createText(context, R.string.serverError, Toast.LENGTH_LONG);
            }
        }
    }

    class CountTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... net) {
            return net[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jObject = new JSONObject(s);
                // A count of 3 shows the badge with "3"; 0 or less hides it. A reply without
                // "count" leaves the badge as it was.
                if (jObject.getInt("count") > 0) {
                    rootView.findViewById(R.id.bCount).setVisibility(LinearLayout.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.bCount)).setText(jObject.getString("count"));
                } else {
                    rootView.findViewById(R.id.bCount).setVisibility(LinearLayout.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
