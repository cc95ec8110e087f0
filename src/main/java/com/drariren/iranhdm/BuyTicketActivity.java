/*
 * Shows a month grid of days for one facility, lets the user pick a day and then a time slot, and
 * adds the chosen slot to the cart on the server. onCreate reads the facility from the intent,
 * starts loading discount types, builds the views and fills the grid; filling the grid finds today
 * and loads its slots. Picking a day through SelectDay reloads the slots via getHours and
 * ReserveDateTask, while SelectTime marks one slot. The add-to-cart bar opens a dialog with a
 * discount spinner, and accepting it sends one request per selected slot; a successful AddTask
 * reply opens CartActivity. The lists days, reserveDates and discountTypes back the adapters and
 * are filled by the tasks' UI-thread callbacks.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.drariren.iranhdm.Adapters.CalendarAdapter;
import com.drariren.iranhdm.Adapters.ReserveDateAdapter;
import com.drariren.iranhdm.Classes.CalendarDate;
import com.drariren.iranhdm.Classes.DiscountType;
import com.drariren.iranhdm.Classes.ReserveDate;
import com.drariren.iranhdm.Interfaces.SelectDay;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.JalaliCalendar;
import com.drariren.iranhdm.Tools.MyToast;
import com.drariren.iranhdm.Tools.PersianCalendar;
import com.drariren.iranhdm.Tools.SessionManager;
import com.drariren.iranhdm.Tools.ShowLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyTicketActivity extends AppCompatActivity implements SelectDay
{
    Activity context;
    String facilityId = "0";
    String facilityName = "";
    /**
     * Epoch milliseconds of the chosen day, as a string; it is the third parameter of the
     * getReserveHour request.
     */
    String time = "";
    /**
     * Timestamp of the chosen slot as a string; it is cleared whenever a different day is chosen.
     */
    String finalTime = "";
    CalendarAdapter adapter;
    ReserveDateAdapter reserveAdapter;
    RecyclerView recyclerView;
    RecyclerView reserveRecyclerView;
    int count = 0;
    ArrayList<CalendarDate> days = new ArrayList<>();
    ArrayList<ReserveDate> reserveDates = new ArrayList<>();
    ArrayList<DiscountType> discountTypes=new ArrayList<>();
    ArrayAdapter<DiscountType> spinnerAdapter;
        /**
         * Id of the discount type picked in the spinner; 0 is the placeholder entry that means no
         * discount.
         */
        long discountTypeId=0;
    TextView name;
    Dialog addDialog;
    LinearLayout addToCart;
    /**
     * Kept so that getHours can cancel a reply that is still pending for an earlier day.
     */
    ReserveDateTask reserveTask;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_ticket);
        context = this;

        // Both extras come from the starting Intent under the keys "id" and "name"; a missing
        // extra leaves the field null.
        facilityId = getIntent().getStringExtra("id");
        facilityName = getIntent().getStringExtra("name");
        ChangeFont.setFont(context,getWindow().getDecorView(),"sans.ttf");

        // Starting the discount request before initView is fine because onPostExecute runs on the
        // main thread and cannot run until onCreate has returned, by which time spinnerAdapter
        // exists.
        getDiscountTypes();
        initView();
        // Must follow initView, since initDays notifies adapter and may call getHours, which uses
        // reserveAdapter.
        initDays();
    }
    void getHours() {
        // The old day's slots are cleared when the request is made, and the list is told. New ones
        // are appended when the response arrives; a request for an earlier day is cancelled.
        reserveDates.clear();
        reserveAdapter.notifyDataSetChanged();
        ConnectToNet net = new ConnectToNet();
        net.setMethod("getReserveHour");
        net.setParametrs(SessionManager.getAccountId(false));
        net.setParametrs(facilityId);
        net.setParametrs(time);
        // cancel(false) lets the old background call finish, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so its slots are never appended.
        if (reserveTask != null) reserveTask.cancel(false);
        reserveTask = new ReserveDateTask();
        reserveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
    }

    void getDiscountTypes(){
        discountTypes.clear();
        ConnectToNet net = new ConnectToNet();
        net.setMethod("discountType");
        net.setParametrs(SessionManager.getAccountId(false));

        new DiscountTypeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
    }
    void initView() {

        addDialog=new Dialog(context);
        addDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addDialog.setContentView(R.layout.dialog_add);
        addDialog.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A discount value is required only when a real discount type (id above 0) is
                // selected; with the placeholder the dialog accepts an empty field.
                if (discountTypeId>0&&((EditText) addDialog.findViewById(R.id.inputDiscount)).getText().toString().length() == 0){
                    MyToast.createText(context, R.string.enterData, Toast.LENGTH_LONG);
                }
                else {
                    addCart();
                }
            }
        });

         // discountTypes is the adapter's backing list, so the notify calls in DiscountTypeTask
         // are enough to show new entries.
         spinnerAdapter = new ArrayAdapter<DiscountType>(this, android.R.layout.simple_spinner_item, discountTypes) {

            @Override
            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ChangeFont.setFont(context, v, "sans.ttf");
                ((TextView) v).setGravity(Gravity.CENTER);
                ((TextView) v).setText(discountTypes.get(position).title);
                ((TextView) v).setTextColor(Color.WHITE);
                ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP,14);

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView,  @NonNull ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ChangeFont.setFont(context, v, "sans.ttf");
                ((TextView) v).setPadding(10,10,10,10);
                ((TextView) v).setGravity(Gravity.CENTER);
                ((TextView) v).setText(discountTypes.get(position).title);
                return v;
            }

        };
        ((Spinner) addDialog.findViewById(R.id.types)).setAdapter(spinnerAdapter);
        ((Spinner) addDialog.findViewById(R.id.types)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The chosen entry's id becomes discountTypeId; index 0 is the placeholder with id
                // 0, which hides the discount fields.
                discountTypeId=discountTypes.get(i).id;
                if (discountTypes.get(i).id>0){
                    addDialog.findViewById(R.id.inputLabel).setVisibility(View.VISIBLE);
                    addDialog.findViewById(R.id.inputDiscount).setVisibility(View.VISIBLE);
                    addDialog.findViewById(R.id.inputDescription).setVisibility(View.VISIBLE);
                    ((TextView)addDialog.findViewById(R.id.inputLabel)).setText(discountTypes.get(i).label);
                    ((TextView)addDialog.findViewById(R.id.inputDescription)).setText(discountTypes.get(i).description);
                }
                else {
                    addDialog.findViewById(R.id.inputLabel).setVisibility(View.GONE);
                    addDialog.findViewById(R.id.inputDiscount).setVisibility(View.GONE);
                    addDialog.findViewById(R.id.inputDescription).setVisibility(View.GONE);
                    ((TextView)addDialog.findViewById(R.id.inputLabel)).setText("0");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        ChangeFont.setFont(context,addDialog.getWindow().getDecorView(),ChangeFont.SANS);
        recyclerView = findViewById(R.id.monthRecycler);
        adapter = new CalendarAdapter(this, days, context);
        // Seven columns make each row one week, so the blank cells added in initDays shift the
        // first day into its weekday column.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 7, GridLayoutManager.VERTICAL, false) {
            @Override
            protected boolean isLayoutRTL() {
                return true; //force right-to-left layout
            }
        });
        recyclerView.setAdapter(adapter);

        reserveRecyclerView = findViewById(R.id.timeRecycler);
        reserveAdapter = new ReserveDateAdapter(this, reserveDates, context);
        // One column lists the slots one per row.
        reserveRecyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false) {
            @Override
            protected boolean isLayoutRTL() {
                return true; //force right-to-left layout
            }
        });
        reserveRecyclerView.setAdapter(reserveAdapter);

        name = findViewById(R.id.facilityName);

        name.setText(facilityName);
        addToCart= findViewById(R.id.addToCartParent);
        addToCart.setOnClickListener(view -> showDialog());

    }
    /**
     * Opens the dialog with the date, time and ticket count of the selected slot; with no slot
     * selected nothing is shown.
     */
    void showDialog(){
        for (ReserveDate date : reserveDates) {
            if (date.selected) {
                ((TextView)addDialog.findViewById(R.id.time)).setText(String.format("%s - %s", date.date, date.time));
                ((TextView)addDialog.findViewById(R.id.count)).setText(String.format(context.getResources().getString(R.string.ticketCount), String.valueOf(date.count)));
                addDialog.show();
            }
        }
    }
    /**
     * Dismisses the dialog, then sends one v2/addToCart request per selected slot with account id,
     * facility id, slot timestamp, ticket count, discount type id and the typed discount, or "0"
     * when the field is empty.
     */
    void addCart(){
        addDialog.dismiss();
        for (ReserveDate date : reserveDates) {
            if (date.selected) {
                ConnectToNet net = new ConnectToNet();
                net.setMethod("v2/addToCart");
                net.setParametrs(SessionManager.getAccountId(false));
                net.setParametrs(facilityId);
                net.setParametrs(date.timestamp + "");
                net.setParametrs(date.count + "");
                net.setParametrs(discountTypeId+"");
                net.setParametrs(((EditText)addDialog.findViewById(R.id.inputDiscount)).getText().toString().length()>0?((EditText)addDialog.findViewById(R.id.inputDiscount)).getText().toString() : "0");

                new AddTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
            }
        }
    }
    /**
     * Fetches the slots of one day and appends them to reserveDates.
     */
    public class ReserveDateTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNet) {
            return connectToNet[0].getResult();
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            try {

                // Each array element is read as a string and reparsed as an object; on a JSON
                // error the message is logged and any slots already appended stay in the list.
                JSONArray contents = (new JSONObject(s)).getJSONArray("contents");
                for (int i = 0; i < contents.length(); i++) {
                    JSONObject content = new JSONObject(contents.getString(i));
                    reserveDates.add(new ReserveDate(content));
                    reserveAdapter.notifyDataSetChanged();
                }


            } catch (JSONException e) {
                ShowLog.show("ee", e.toString());
            }
        }
    }
    /**
     * Fills the spinner's list: a placeholder entry first, then the types from the server.
     */
    public class DiscountTypeTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNet) {
            return connectToNet[0].getResult();
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            try {
                // Placeholder with id 0 and title "-" is added before the server data, so it stays
                // at index 0 and is present even when the reply cannot be parsed.
                JSONObject emptyObject=new JSONObject();
                emptyObject.put("description","");
                emptyObject.put("label","-");
                emptyObject.put("title","-");
                emptyObject.put("percent",0);
                emptyObject.put("id",0);
                discountTypes.add(new DiscountType(emptyObject));
                spinnerAdapter.notifyDataSetChanged();

                JSONArray types = (new JSONObject(s)).getJSONArray("types");
                for (int i = 0; i < types.length(); i++) {
                    // Each type has its own try, so one malformed entry is skipped while the rest
                    // are still added.
                    try {
                        JSONObject type = new JSONObject(types.getString(i));
                        discountTypes.add(new DiscountType(type));
                        spinnerAdapter.notifyDataSetChanged();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            } catch (Exception e) {
                ShowLog.show("ee", e.toString());
            }
        }
    }
    /**
     * Handles the add-to-cart reply: a true "result" opens CartActivity and closes this screen;
     * false or unparsable JSON shows the server-error toast.
     */
    public class AddTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNet) {
            return connectToNet[0].getResult();
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            try {

                JSONObject box = new JSONObject(s);

                if (box.getBoolean("result")) {
                    Intent i = new Intent(context, CartActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    MyToast.createText(context, R.string.serverError, Toast.LENGTH_LONG);
                }

            } catch (JSONException e) {
                ShowLog.show("ee", e.toString());
                MyToast.createText(context, R.string.serverError, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void SelectDay(CalendarDate date) {
        ShowLog.show("ss",com.drariren.iranhdm.Tools.PersianCalendar.getPersianDate(new Date(date.unix)));
        finalTime = "";
        for (CalendarDate rday : days) {
            rday.selected = false;
        }
        date.selected = true;
        time = date.unix+"";
        getHours();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void SelectTime(ReserveDate date) {
        count = 0;
        for (ReserveDate rday : reserveDates) {
            rday.selected = false;
        }
        date.selected = true;
        finalTime = date.timestamp + "";
        reserveAdapter.notifyDataSetChanged();

    }
    /**
     * Builds the grid for the current Persian month: s is the Gregorian date of its day 1, e that
     * of its last day (length from getDaysOfMonth), and mydate walks from s one day per pass for
     * getdifference(s, e) + 1 passes.
     */
    void initDays() {
        Calendar mydate = Calendar.getInstance();
        mydate.setTime(new Date());

        Date start = mydate.getTime();

        int dueMonth = PersianCalendar.getPersianMonth(start);
        String dueYear = String.valueOf(PersianCalendar.getPersianYear(start));

        Date s = (PersianCalendar.getGregorianCalendar(
                Integer.parseInt(dueYear), dueMonth, 1))
                .getTime();

        mydate.setTime(new Date());

        start = mydate.getTime();


        dueMonth = PersianCalendar.getPersianMonth(start);
        dueYear = String.valueOf(PersianCalendar.getPersianYear(start));


        Date e = (PersianCalendar.getGregorianCalendar(
                Integer.parseInt(dueYear), dueMonth, getDaysOfMonth(start)))
                .getTime();
        mydate.setTime(s);

        Calendar c = Calendar.getInstance();
        // Today is matched by day of year only, by comparing t with each grid day's DAY_OF_YEAR.
        int t = c.get(Calendar.DAY_OF_YEAR);


        boolean today = false;
        boolean selected;
        for (int i = 0; i <= com.drariren.iranhdm.Tools.PersianCalendar.getdifference(s, e); i++) {
            int dayOfWeek = mydate.get(Calendar.DAY_OF_WEEK);
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); a month starting on a
            // Tuesday (3) gets three blank cells first, one starting on a Saturday gets none.
            if ((i == 0 || isFirstDayOfMonth(mydate.getTime())) && dayOfWeek< 7) {
                for (int r = 0; r < dayOfWeek; r++) {
                    CalendarDate rDate = new CalendarDate(false, false, true, 0, 0,0);
                    days.add(rDate);
                    adapter.notifyDataSetChanged();
                }
            }

            int v = mydate.get(Calendar.DAY_OF_YEAR);

            // Once today is reached the flag stays true, so days before today pass true as the
            // third constructor value and today and later days pass false, as blank cells also
            // pass true.
            if (!today) {
                if (t == v) {
                    today = true;
                } else {
                    today = false;
                }
            }
            selected = true;
            if (today) {
                selected = false;
            }

            CalendarDate rDate = new CalendarDate(true, t == v, selected, dayOfWeek,
                    PersianCalendar.getPersianDayOfMonth(mydate.getTime()), mydate.getTime().getTime());
            // Today's cell is marked as today and selected, and its slots are loaded at once, so
            // the screen opens with today's hours.
            if (t == v) {
                rDate.toDay = true;
                rDate.selected=true;
                time = mydate.getTime().getTime()+"";
                getHours();
            }
            days.add(rDate);
            adapter.notifyDataSetChanged();

            if (isLastDayOfMonth(mydate.getTime())) {
                // After the last day, cells are added for weekday values from dayOfWeek up to 5; a
                // month ending on a Wednesday (4) gets two blank cells, one ending on a Friday (6)
                // or Saturday (7) gets none.
                for (int r = dayOfWeek; r < 6; r++) {
                    rDate = new CalendarDate(false, false, true, 0, 0,0);
                    days.add(rDate);
                    adapter.notifyDataSetChanged();
                }
            }

            mydate.add(Calendar.DAY_OF_MONTH, 1);
        }
    }
    /**
     * Both dates are rebuilt from Persian year, month and day, so d's time of day does not matter;
     * they match when d is day 1 of its Persian month.
     */
    private boolean isFirstDayOfMonth(Date d) {

        Date des = (PersianCalendar.getGregorianCalendar(
                PersianCalendar.getPersianYear(d), PersianCalendar.getPersianMonth(d), 1)
        ).getTime();

        Date today = (PersianCalendar.getGregorianCalendar(PersianCalendar.getPersianYear(d),
                PersianCalendar.getPersianMonth(d), PersianCalendar.getPersianDayOfMonth(d))
        ).getTime();

        return (des.getTime() == today.getTime());
    }
    /**
     * Picks the month length the same way as getDaysOfMonth (31, 30, or 30/29 for month 12 by leap
     * year) and compares that day with d rebuilt from its Persian parts; any other month value
     * returns false.
     */
    private boolean isLastDayOfMonth(Date d) {
        if (PersianCalendar.getPersianMonth(d) < 7) {

            Date end = (PersianCalendar.getGregorianCalendar(
                    PersianCalendar.getPersianYear(d), PersianCalendar.getPersianMonth(d),
                    31)).getTime();

            Date today = (PersianCalendar.getGregorianCalendar(PersianCalendar.getPersianYear(d),
                    PersianCalendar.getPersianMonth(d), PersianCalendar.getPersianDayOfMonth(d))
            ).getTime();

            return (end.getTime() == today.getTime());
        } else if (PersianCalendar.getPersianMonth(d) < 12) {

            Date end = (PersianCalendar.getGregorianCalendar(
                    PersianCalendar.getPersianYear(d), PersianCalendar.getPersianMonth(d),
                    30)).getTime();

            Date today = (PersianCalendar.getGregorianCalendar(PersianCalendar.getPersianYear(d),
                    PersianCalendar.getPersianMonth(d), PersianCalendar.getPersianDayOfMonth(d))
            ).getTime();

            return (end.getTime() == today.getTime());
        } else if (PersianCalendar.getPersianMonth(d) == 12 && JalaliCalendar.isLeepYear(
                PersianCalendar.getPersianYear(d))) {

            Date end = (PersianCalendar.getGregorianCalendar(
                    PersianCalendar.getPersianYear(d), PersianCalendar.getPersianMonth(d),
                    30)).getTime();

            Date today = (PersianCalendar.getGregorianCalendar(PersianCalendar.getPersianYear(d),
                    PersianCalendar.getPersianMonth(d), PersianCalendar.getPersianDayOfMonth(d))).getTime();

            return (end.getTime() == today.getTime());
        } else if (PersianCalendar.getPersianMonth(d) == 12 && !JalaliCalendar.isLeepYear(
                PersianCalendar.getPersianYear(d))) {

            Date end = (PersianCalendar.getGregorianCalendar(
                    PersianCalendar.getPersianYear(d), PersianCalendar.getPersianMonth(d),
                    29)).getTime();

            Date today = (PersianCalendar.getGregorianCalendar(PersianCalendar.getPersianYear(d),
                    PersianCalendar.getPersianMonth(d), PersianCalendar.getPersianDayOfMonth(d))).getTime();

            return (end.getTime() == today.getTime());
        }
        return false;
    }
    /**
     * Months below 7 have 31 days, below 12 have 30, and month 12 has 30 in a leap year and 29
     * otherwise; any other value falls through to 31.
     */
    private int getDaysOfMonth(Date d) {

        if (PersianCalendar.getPersianMonth(d) < 7) {
            return 31;
        }
        if (PersianCalendar.getPersianMonth(d) < 12) {
            return 30;
        }
        if (PersianCalendar.getPersianMonth(d) == 12 && JalaliCalendar.isLeepYear(
                PersianCalendar.getPersianYear(d))) {
            return 30;
        }
        if (PersianCalendar.getPersianMonth(d) == 12 && !JalaliCalendar.isLeepYear(
                PersianCalendar.getPersianYear(d))) {
            return 29;
        }
        return 31;
    }
}
