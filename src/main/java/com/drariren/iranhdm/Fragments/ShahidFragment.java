/*
 * Shows a three-column, right-to-left grid of Shahid records fetched from the server. The records
 * can be filtered by a typed name and by year, month and day spinners, and more pages load as the
 * grid is scrolled to its end. Every filter change or search action calls getShahid(false), which
 * restarts at page 0 and bumps the searches counter; scrolling calls getShahid(true) for the next
 * page. Each request runs in a ShahidTask, whose reply is dropped unless it belongs to the latest
 * search, and otherwise clears or extends shahidList behind the adapter. initSpinners preselects
 * today's Persian day and month and issues the first load.
 */
package com.drariren.iranhdm.Fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.drariren.iranhdm.Adapters.GridShahidAdapter;
import com.drariren.iranhdm.Classes.Shahid;
import com.drariren.iranhdm.R;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.PersianCalendar;
import com.drariren.iranhdm.Tools.SessionManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShahidFragment extends Fragment {
    Activity context;
    View rootView;
    RecyclerView shahRecyclerView;
    Spinner yearSpinner, monthSpinner, daySpinner;
    /**
     * Name sent with every request; "-1" goes in its place when the search box is blank.
     */
    String searchName = "-1";
    ArrayList<String> years = new ArrayList<>(), mounths = new ArrayList<>(), days = new ArrayList<>();
    /**
     * Scroll-paging counters, refreshed by the scroll listener; with visibleThreshold at 0, the
     * next page is asked for only once the last item is on screen.
     */
    int year = 0, month = 0, day = 0, visibleItemCount = 0, totalItemCount = 0,
            firstVisibleItem = 0, previousTotal = 0, visibleThreshold = 0;
    ArrayAdapter<String> dataAdapter, monthAdapter, daysAdapter;
    /**
     * True from the moment a page is requested until the adapter's item count grows past
     * previousTotal, so one scroll burst asks for only one page.
     */
    boolean loadingS = false;
    /**
     * Zero-based page index sent to the server; a fresh search resets it and a failed page rolls
     * it back.
     */
    int page = 0;
    /**
     * Counts fresh searches; a task remembers the value it was created under and ignores its reply
     * once this has moved on.
     */
    int searches = 0;
    GridShahidAdapter shahidAdapter;
    ArrayList<Shahid> shahidList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_shahid, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        ChangeFont.setFont(getActivity(), rootView, "sans.ttf");
        // initView must come first so shahidAdapter exists before initSpinners fires requests, and
        // initArrays must fill the lists before initSpinners wraps them in adapters.
        initView();
        initArrays();
        initSpinners();
        rootView.findViewById(R.id.search).setOnClickListener(view -> getShahid(false));
        ((EditText) rootView.findViewById(R.id.searchText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    getShahid(false);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * add false starts a new search from page 0 with the current box text; add true fetches the
     * page already advanced by the scroll listener, reusing the last searched name.
     */
    void getShahid(boolean add) {
        if (!add) {
            page = 0;
            searches++;
        }
        // The text is read only for a fresh search, so a paging request keeps the searched text,
        // not whatever is in the box now.
        if (!add) searchName = ((EditText) rootView.findViewById(R.id.searchText)).getText().toString().trim();
        // An empty name is sent as "-1", so a blank box and a never-searched box produce the same
        // request.
        if (searchName.equals("")) {
            searchName = "-1";
        }
        ConnectToNet net = new ConnectToNet();
        net.setMethod("shahidList", true);
        // Parameters are positional: account id, "0", day, month, year, "0", page, name. A date
        // part is 0 while its spinner shows the placeholder.
        net.setParametrs(SessionManager.getAccountId(false));
        net.setParametrs("0");
        net.setParametrs("" + day);
        net.setParametrs("" + month);
        net.setParametrs("" + year);
        net.setParametrs("0");
        net.setParametrs("" + page);
        net.setParametrs(searchName);
        // Requests run on the thread pool and may finish out of order; ShahidTask's searches check
        // discards replies from superseded searches.
        new ShahidTask(add).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
    }

    void initView() {
        shahRecyclerView = rootView.findViewById(R.id.shahidRecycler);
        // The layout manager is built before the scroll listener because the listener reads item
        // counts and positions from it; isLayoutRTL makes the three columns fill from the right.
        GridLayoutManager contentLayoutManager = new GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false) {
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };
        shahRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = contentLayoutManager.getItemCount();
                firstVisibleItem = contentLayoutManager.findFirstVisibleItemPosition();
                // A page is treated as loaded once the item count rises, e.g. previousTotal 30 and
                // totalItemCount 45 clears loadingS and records 45.
                if (loadingS && (totalItemCount > previousTotal)) {
                    loadingS = false;
                    previousTotal = totalItemCount;
                }
                // With 30 items, 12 children on screen and the first visible at 18, 30-12=18 <=
                // 18+0, so the next page is requested.
                if (!loadingS && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    page++;
                    getShahid(true);
                    // Set after the call so further scroll events are ignored until the item count
                    // grows or the request fails.
                    loadingS = true;
                }
            }
        });
        shahidAdapter = new GridShahidAdapter(context, shahidList);
        shahRecyclerView.setLayoutManager(contentLayoutManager);
        shahRecyclerView.setAdapter(shahidAdapter);
    }

    /**
     * Runs on the thread pool, so several requests may be in flight at once. A reply is applied
     * on the UI thread only while no newer fresh search has been made since its request.
     */
    class ShahidTask extends AsyncTask<ConnectToNet, Void, String> {
        boolean add;
        /**
         * Captured at construction; getShahid bumps searches before creating the task, so a fresh
         * task always starts current.
         */
        int search = searches;

        @Override
        protected String doInBackground(ConnectToNet... net) {
            return net[0].getResult();
        }

        public ShahidTask(boolean add) {
            this.add = add;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (search != searches) return;
            try {
                // A malformed reply, or one without "contents", is caught below and leaves the
                // list unchanged; a failed page is asked for again on the next scroll.
                JSONObject jObject = new JSONObject(s);
                JSONArray jArray = jObject.getJSONArray("contents");
                // A fresh search zeroes the scroll counters so paging restarts against the new,
                // emptied list.
                if (!add) {
                    loadingS = false;
                    visibleItemCount = 0;
                    totalItemCount = 0;
                    firstVisibleItem = 0;
                    previousTotal = 0;
                    visibleThreshold = 0;
                    shahidList.clear();
                    shahidAdapter.notifyDataSetChanged();
                }
                for (int i = 0; i < jArray.length(); i++) {
                    // Each element is read as a string and parsed again, so elements may be JSON
                    // objects or strings holding JSON.
                    JSONObject object = new JSONObject(jArray.getString(i));
                    shahidList.add(new Shahid(object));
                    shahidAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Only a paged request rolls back, undoing the scroll listener's page++ and
                // letting it ask again; a failed fresh search leaves the old list in place.
                if (add) {
                    page--;
                    loadingS = false;
                }
            }
        }
    }

    /**
     * Index 0 of each list is a placeholder label. Years 1..28 become 1360..1387, days run 1..31,
     * and the twelve Persian months are added in order, so a month's position equals its number.
     */
    void initArrays() {
        years.add("سال");
        mounths.add("ماه");
        days.add("روز");
        for (int i = 1; i < 29; i++) {
            years.add("" + (1359 + i));
        }
        for (int i = 1; i < 32; i++) {
            days.add("" + (i));
        }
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
        yearSpinner = rootView.findViewById(R.id.yearSpinner);
        // The three adapters style rows alike: position 0 is gray as a hint, the closed spinner
        // shows white text and the dropdown black.
        dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, years) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                ChangeFont.setFont(context, v, "sans.ttf");
                v.setGravity(Gravity.CENTER);
                if (position == 0) {
                    // Set the hint text color gray
                    v.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    v.setTextColor(getResources().getColor(R.color.white));
                }
                // Text size is set only for the closed spinner, not for dropdown rows.
                v.setTextSize(14);
                return v;
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView v = (TextView) super.getDropDownView(position, convertView, parent);
                ChangeFont.setFont(context, v, "sans.ttf");
                v.setGravity(Gravity.CENTER);
                if (position == 0) {
                    // Set the hint text color gray
                    v.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    v.setTextColor(getResources().getColor(R.color.black));
                }
                return v;
            }
        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(dataAdapter);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    // Undoes the list offset: position 1 gives 1360 and position 28 gives 1387;
                    // the placeholder keeps 0.
                    year = position + 1359;
                } else {
                    year = position;
                }
                // Each selection, including ones set by code, starts a fresh search that
                // supersedes any pending reply.
                getShahid(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        monthSpinner = rootView.findViewById(R.id.monthSpinner);
        monthAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, mounths) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                ChangeFont.setFont(context, v, "sans.ttf");
                v.setGravity(Gravity.CENTER);
                if (position == 0) {
                    // Set the hint text color gray
                    v.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    v.setTextColor(getResources().getColor(R.color.white));
                }
                v.setTextSize(14);
                return v;
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView v = (TextView) super.getDropDownView(position, convertView, parent);
                ChangeFont.setFont(context, v, "sans.ttf");
                v.setGravity(Gravity.CENTER);
                if (position == 0) {
                    // Set the hint text color gray
                    v.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    v.setTextColor(getResources().getColor(R.color.black));
                }
                return v;
            }
        };
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position is the month number 1..12, or 0 for the placeholder.
                month = position;
                getShahid(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        monthSpinner.setAdapter(monthAdapter);


        daySpinner = rootView.findViewById(R.id.daySpinner);
        daysAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, days) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                ChangeFont.setFont(context, v, "sans.ttf");
                v.setGravity(Gravity.CENTER);
                if (position == 0) {
                    // Set the hint text color gray
                    v.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    v.setTextColor(getResources().getColor(R.color.white));
                }
                v.setTextSize(14);
                return v;
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView v = (TextView) super.getDropDownView(position, convertView, parent);
                ChangeFont.setFont(context, v, "sans.ttf");
                v.setGravity(Gravity.CENTER);
                if (position == 0) {
                    // Set the hint text color gray
                    v.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    v.setTextColor(getResources().getColor(R.color.black));
                }
                return v;
            }
        };
        daysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Day positions match day numbers, since the days list holds 1..31 after the
                // placeholder.
                day = position;
                getShahid(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        daySpinner.setAdapter(daysAdapter);

        // Expects a year/month/day string split on "/"; only month and day are used, so the year
        // spinner stays on its placeholder and year stays 0.
        String d = PersianCalendar.getPersianDate((new Date()));
        String da[] = d.split("/");
        day = Integer.parseInt(da[2]);
        month = Integer.parseInt(da[1]);
        // The day value doubles as its spinner position, just as the month does below.
        daySpinner.setSelection(day);
        monthSpinner.setSelection(month);
        // Explicit first load; later selection callbacks each start a newer search, and only the
        // latest reply is applied.
        getShahid(false);
    }
}
