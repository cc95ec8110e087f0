/*
 * Shows the home screen: an auto-paging image slider on top and a list of mosaic rows below, both
 * filled from server calls. onActivityCreated wires the views and starts two background requests
 * that run in parallel; their onPostExecute callbacks run on the UI thread, refill the lists and
 * notify the adapters. A java.util.Timer pages the slider every five seconds unless touched is
 * true, which ImageSlideFragment sets while a slide is pressed. Pulling to refresh repeats both
 * requests.
 */
package com.drariren.iranhdm.Fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drariren.iranhdm.Adapters.ImageSliderAdapter;
import com.drariren.iranhdm.Adapters.MosaicAdapter;
import com.drariren.iranhdm.Classes.RowClass;
import com.drariren.iranhdm.Classes.SliderContent;
import com.drariren.iranhdm.R;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.SessionManager;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.Variables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    View rootView;
    FragmentActivity context;
    ViewPager slider;
    ImageSliderAdapter mAdapter;
    Fragment homeFragment;
    RecyclerView recyclerView;
    MosaicAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    Timer timer;

    /**
     * Slider items and mosaic rows. Each list is cleared before its request and refilled by the
     * matching task's onPostExecute.
     */
    ArrayList<SliderContent> jsonObjects = new ArrayList<>();
    ArrayList<RowClass> jsonMosaic = new ArrayList<>();
    /**
     * Written by ImageSlideFragment's touch listener. While it is true, the timer skips its step,
     * so the slider does not move under a finger.
     */
    public boolean touched = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        homeFragment = this;
        refreshLayout = rootView.findViewById(R.id.refresh);
        // Both tasks call setRefreshing(false), so the indicator hides as soon as the first of the
        // two responses is handled.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                getSlider();
                getMosaic();
            }
        });
        // initRecyclerView must run before getMosaic, because getMosaic calls
        // adapter.notifyDataSetChanged without a null check.
        initRecyclerView();
        getSlider();
        getMosaic();
    }

    /**
     * Called from SliderTask.onPostExecute for each non-empty response, before the items are
     * added, so every load gets a fresh adapter and timer.
     */
    public void initSlider() {
        slider = rootView.findViewById(R.id.slider);

        mAdapter = new ImageSliderAdapter(context.getSupportFragmentManager(), homeFragment, jsonObjects);
        slider.setAdapter(mAdapter);

        int dpValue = Variables.getDpValue(context, 30);
        slider.setPageMargin(dpValue / 2);
        slider.setClipToPadding(false);
        // The list is still empty here, so this selects item 0; the items are added only after
        // initSlider returns.
        slider.setCurrentItem(jsonObjects.size());
        // The task runs on the timer's own thread, so the page change is posted to the UI thread,
        // which is the only thread allowed to touch views.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!touched) {
                            // Pages move backwards. In a four-item list, the steps from item 3 are
                            // 2, 1 and 0; from 0 the slider jumps, animated, to index size, which
                            // is 4.
                            if (slider.getCurrentItem() == 0)
                                slider.setCurrentItem(jsonObjects.size(), true);
                            else
                                slider.setCurrentItem(slider.getCurrentItem() - 1, true);
                        }
                    }
                });
            }
        };
        // The previous slider's timer stops, so only one timer pages the slider.
        if (timer != null) timer.cancel();
        timer = new Timer();
        // The first run is immediate, then one runs every 5000 ms. Under fixed-rate scheduling, a
        // late run is followed by quicker catch-up runs.
        timer.scheduleAtFixedRate(timerTask, 0, 5000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer pages this view's slider; onActivityCreated starts a new one with a new view.
        if (timer != null) timer.cancel();
    }

    public void initRecyclerView() {
        recyclerView = rootView.findViewById(R.id.facilityRecycler);
        // With nested scrolling disabled, this list does not dispatch nested scroll events to a
        // scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        adapter = new MosaicAdapter(context, jsonMosaic);
        recyclerView.setAdapter(adapter);
    }

    void getSlider() {
        jsonObjects.clear();
        // The pager must hear of the emptied list before it lays out again.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("topSlider");
        // Three parameters follow the method name: the account id, then the fixed values "1" and
        // "4".
        connectToNet.setParametrs(SessionManager.getAccountId(false));
        connectToNet.setParametrs("1");
        connectToNet.setParametrs("4");
        // THREAD_POOL_EXECUTOR lets this request run alongside the mosaic request instead of
        // queuing behind it on AsyncTask's default serial executor.
        new SliderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);

    }

    void getMosaic() {
        // The rows are cleared and the adapter notified at once, so the list is empty while the
        // new request runs.
        jsonMosaic.clear();
        adapter.notifyDataSetChanged();
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getMosaic");
        connectToNet.setParametrs(SessionManager.getAccountId(false));
        new MosaicTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    /**
     * Fetches the rows on a worker thread and builds the list on the UI thread.
     */
    public class MosaicTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // The response must be a JSON array of row objects. Anything else throws
                // JSONException, which is only logged.
                JSONArray jsonArray = new JSONArray(s);
                if (jsonArray.length() > 0) {
                    // When the first object has isAdmin true, an extra row with rowNo "0" and
                    // rowType 10 is added ahead of the server rows. The first object must carry
                    // isAdmin, or getBoolean throws and none of the response is used.
                    if (jsonArray.getJSONObject(0).getBoolean("isAdmin")) {
                        RowClass rc = new RowClass();
                        rc.rowNo = "0";
                        rc.rowType = 10;
                        jsonMosaic.add(rc);
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        jsonMosaic.add(new RowClass(jsonObject));
                        // Sorting and notifying happen after each added row, so the list is
                        // ordered by rowNo after every step, not only at the end.
                        Collections.sort(jsonMosaic, new Comparator<RowClass>() {
                            @Override
                            public int compare(RowClass rowClass, RowClass t1) {
                                // rowNo is compared as a number, so rows "1", "2", "10" plus the
                                // admin row sort as "0", "1", "2", "10". A null rowNo throws here.
                                return Integer.compare(Integer.parseInt(rowClass.rowNo), Integer.parseInt(t1.rowNo));
                            }
                        });
                        adapter.notifyDataSetChanged();
                    }
                }
                // This call sits inside the try, so it clears the refresh indicator only when the
                // whole response parsed.
                refreshLayout.setRefreshing(false);
            } catch (JSONException e) {
                ShowLog.show("ee",e.toString());
            }
        }
    }
    /**
     * Fetches slider items on a worker thread and fills the slider on the UI thread.
     */
    public class SliderTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = new JSONObject(s);
                // The contents value is itself a JSON array encoded as a string, so it is parsed a
                // second time.
                JSONArray jsonArray = new JSONArray(jsonObject.getString("contents"));
                if (jsonArray.length() > 0) {
                    // An empty contents array leaves the old slider, adapter and timer in place,
                    // with the list already emptied by getSlider.
                    initSlider();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        jsonObjects.add(new SliderContent(jsonObject1));

                    }
                    // After the reversal, the timer's backward steps visit items in server order.
                    // For example, a, b, c becomes c, b, a, and stepping from index 2 to 0 shows
                    // a, b, c.
                    Collections.reverse(jsonObjects);
                    mAdapter.notifyDataSetChanged();
                    // Posted so it runs after layout, when the slider has a measured height; the
                    // tuch view then gets at least that height.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            rootView.findViewById(R.id.tuch).setMinimumHeight(slider.getMeasuredHeight());
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This call sits outside the try, so the indicator is cleared even when parsing fails.
            refreshLayout.setRefreshing(false);
        }
    }
}
