/*
 * Lists events filtered by Persian year, month and day and by search text, and appends further
 * pages as the list scrolls. A spinner change, the search button or the keyboard search action
 * calls getEvents(false), which resets page to 0 and increments queries. The scroll listener calls
 * getEvents(true) for the next page. Each EventTask keeps the queries value it was created under
 * and drops its reply if a newer query has started. Otherwise it clears the list for a fresh
 * search and appends the results to eventList, the list the adapter displays. Spinner position 0
 * is a label entry and is sent as 0.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.drariren.iranhdm.Adapters.TodayEventAdapter;
import com.drariren.iranhdm.Classes.Event;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.PersianCalendar;
import com.drariren.iranhdm.Tools.SessionManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsActivity extends AppCompatActivity {
    Activity context = this;
    RecyclerView eveRecyclerView;
    TodayEventAdapter eventAdapter;
    /**
     * "-1" is what is sent when the search box is empty.
     */
    String searchName = "-1";
    Spinner monthSpinner, yearSpinner, daySpinner;
    /**
     * Each list starts with a label entry, so a position maps straight to a value: days position p
     * is day p, months position p is month p, and years position p is 1339 + p.
     */
    ArrayList<String> years = new ArrayList<>();
    ArrayList<String> mounths = new ArrayList<>();
    ArrayList<String> days = new ArrayList<>();
    ArrayAdapter<String> dataAdapter, monthAdapter, daysAdapter;
    /**
     * 0 means no value was chosen for that field.
     */
    int year = 0, month = 0, day = 0;
    ArrayList<Event> eventList = new ArrayList<>();
    /**
     * Endless-scroll bookkeeping; with visibleThreshold 0, the next page is requested only once
     * the last item is on screen.
     */
    int visibleItemCount = 0,
            totalItemCount = 0,
            firstVisibleItem = 0,
            previousTotal = 0,
            visibleThreshold = 0;
    /**
     * True while a page request is out; cleared when the item count grows past previousTotal.
     */
    boolean loadingS = false;
    /**
     * Zero-based index of the last page requested.
     */
    int page = 0;
    /**
     * Increments on every fresh search; EventTask compares its snapshot against it.
     */
    int queries = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
        initView();
        initArrays();
        initSpinners();
        findViewById(R.id.search).setOnClickListener(v -> getEvents(false));
        ((EditText) findViewById(R.id.searchText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled =false;
                // Only the IME search action is consumed; other actions return false and get the
                // default handling.
                if(actionId== EditorInfo.IME_ACTION_SEARCH){
                    getEvents(false);
                    handled =true;
                }
                return handled;
            }
        });
    }

    void initView() {
        eveRecyclerView = findViewById(R.id.todayEvent);
        LinearLayoutManager contentLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        eveRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = contentLayoutManager.getItemCount();
                firstVisibleItem = contentLayoutManager.findFirstVisibleItemPosition();
                // A pending page counts as arrived once the adapter holds more items than before
                // the request. If a page adds nothing, loadingS stays true and no further page is
                // requested until a fresh search resets it.
                if (loadingS) {
                    if (totalItemCount > previousTotal) {
                        loadingS = false;
                        previousTotal = totalItemCount;
                    }
                }

                // Example: 20 items, 5 visible and the first visible at 15 gives 20 - 5 = 15 <= 15
                // + 0, so the next page is requested.
                if (!loadingS && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    // page is incremented before the call so that getEvents sends the new page
                    // number.
                    page++;
                    getEvents(true);
                    loadingS = true;
                }
            }
        });
        // The adapter shares eventList, so the list's changes appear after notifyDataSetChanged.
        eventAdapter = new TodayEventAdapter(context, eventList);
        eveRecyclerView.setLayoutManager(contentLayoutManager);
        eveRecyclerView.setAdapter(eventAdapter);
    }

    void initArrays() {

        years.add("سال");
        mounths.add("ماه");
        days.add("روز");
        // i runs 1 to 28, which adds the years 1340 to 1367 after the label entry.
        for (int i = 1; i < 29; i++) {
            years.add((i + 1339) + "");
        }
        // Adds days 1 to 31, so day n sits at position n.
        for (int i = 1; i < 32; i++) {
            days.add(i + "");
        }
        // The twelve month names in calendar order, so month n sits at position n.
        mounths.add("فروردین");
        mounths.add("اردیبهشت");
        mounths.add("خرداد");
        mounths.add("تیر");
        mounths.add("مرداد");
        mounths.add("شهریور");
        mounths.add("مهر");
        mounths.add("آبان");
        mounths.add("آذر");
        mounths.add("دی");
        mounths.add("بهمن");
        mounths.add("اسفند");
    }

    void initSpinners() {

        yearSpinner = findViewById(R.id.yearSpinner);
        // The closed spinner shows the label entry in gray and real values in white at 14sp; the
        // drop-down list uses gray and black. The day and month adapters below repeat this.
        dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, years) {
            @Override
            @NonNull
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

                TextView tv = (TextView) super.getView(position, convertView, parent);
                ChangeFont.setFont(context, tv, "sans.ttf");
                tv.setGravity(Gravity.CENTER);
                if (position == 0) {
                    tv.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    tv.setTextColor(getResources().getColor(R.color.white));
                }
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                return tv;
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
                ChangeFont.setFont(context, tv, "sans.ttf");
                tv.setGravity(Gravity.CENTER);
                if (position == 0) {
                    tv.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    tv.setTextColor(getResources().getColor(R.color.black));
                }
                return tv;
            }
        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(dataAdapter);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Turns the list position back into a year, for example position 1 becomes 1340;
                // position 0 stays 0, meaning any year.
                if (position > 0) {
                    year = position + 1339;
                } else {
                    year = position;
                }
                // Every selection starts a fresh query, so replies to earlier selections are
                // dropped in EventTask.
                getEvents(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        //==================调整月份=====================
        monthSpinner = findViewById(R.id.monthSpinner);
        monthAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, mounths) {
            @Override
            @NonNull
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

                TextView tv = (TextView) super.getView(position, convertView, parent);
                ChangeFont.setFont(context, tv, "sans.ttf");
                tv.setGravity(Gravity.CENTER);
                if (position == 0) {
                    tv.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    tv.setTextColor(getResources().getColor(R.color.white));
                }
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                return tv;
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
                ChangeFont.setFont(context, tv, "sans.ttf");
                tv.setGravity(Gravity.CENTER);
                if (position == 0) {
                    tv.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    tv.setTextColor(getResources().getColor(R.color.black));
                }
                return tv;
            }
        };
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The position is the month number itself, 1 to 12, or 0 for the label entry.
                month = position;
                getEvents(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        monthSpinner.setAdapter(monthAdapter);
        //===============调整天数=====================
        daySpinner = findViewById(R.id.daySpinner);
        daysAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, days) {
            @Override
            @NonNull
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

                TextView tv = (TextView) super.getView(position, convertView, parent);
                ChangeFont.setFont(context, tv, "sans.ttf");
                tv.setGravity(Gravity.CENTER);
                if (position == 0) {
                    tv.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    tv.setTextColor(getResources().getColor(R.color.white));
                }
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                return tv;
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
                ChangeFont.setFont(context, tv, "sans.ttf");
                tv.setGravity(Gravity.CENTER);
                if (position == 0) {
                    tv.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    tv.setTextColor(getResources().getColor(R.color.black));
                }
                return tv;
            }
        };
        daysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The position is the day number itself, 1 to 31, or 0 for the label entry.
                day = position;
                getEvents(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        daySpinner.setAdapter(daysAdapter);


        //=============调整初始值=========================
        String[] nowDate = PersianCalendar.getPersianDate(new Date()).split("/");
        // Expects the date as slash-separated parts with the month second and the day third;
        // parseInt throws if a part is not numeric.
        day = Integer.parseInt(nowDate[2]);
        month = Integer.parseInt(nowDate[1]);

        // Preselects today's day and month by position, which works because position equals the
        // number. The year stays 0, so the first query is not limited to one year.
        daySpinner.setSelection(day);
        monthSpinner.setSelection(month);
        // Requests the initial list explicitly after the defaults are set.
        getEvents(false);
    }

    void getEvents(boolean add) {
        // A fresh search starts again from page 0 and makes replies to older searches stale.
        if (!add) {
            page = 0;
            queries++;
        }
        // The search text is read on every call, including page loads, so later pages use the
        // current text.
        searchName = ((EditText) findViewById(R.id.searchText)).getText().toString().trim();
        if (searchName.equals("")) {
            searchName = "-1";
        }
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getEvent", true);
        // Parameter order: account id, the literal "1", day, month, year, page, then the search
        // text.
        connectToNet.setParametrs(SessionManager.getAccountId(false));
        connectToNet.setParametrs("1");
        connectToNet.setParametrs(day + "");
        connectToNet.setParametrs(month + "");
        connectToNet.setParametrs(year + "");
        connectToNet.setParametrs(page + "");
        connectToNet.setParametrs(searchName + "");
        // The task is created here, so it captures the queries value that this call may just have
        // incremented.
        new EventTask(add).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    class EventTask extends AsyncTask<ConnectToNet, Void, String> {
        /**
         * True for a next-page load, which appends; false for a fresh search, which replaces the
         * list.
         */
        boolean add = false;
        // The query this request belongs to; a reply of an older query is dropped.
        int query = queries;

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        public EventTask(boolean ad) {
            add = ad;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Example: a month change starts query 5 and a day change then starts query 6; if
            // query 5's reply arrives last, it is ignored.
            if (query != queries) return;
            JSONArray jsonArray;
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(s);
                jsonArray = jsonObject.getJSONArray("results");
                // A fresh search resets all scroll bookkeeping and empties the list, so its
                // results replace the old ones instead of extending them.
                if(!add) {
                    loadingS = false;
                    visibleItemCount = 0;
                    totalItemCount = 0;
                    firstVisibleItem = 0;
                    previousTotal = 0;
                    visibleThreshold = 0;
                    eventList.clear();
                    eventAdapter.notifyDataSetChanged();
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each array element is read as a string and parsed again into its own
                    // JSONObject before being turned into an Event.
                    JSONObject obj = new JSONObject (jsonArray.getString(i));
                    eventList.add(new Event(obj));
                    eventAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A failed page is asked for again on the next scroll.
                if (add) {
                    // Example: if page 3 fails, page goes back to 2, and the next scroll
                    // increments it to 3 again. A failed fresh search leaves the current list
                    // unchanged.
                    page--;
                    loadingS = false;
                }
            }
        }
    }
}
