/*
 * Loads and shows an admin's report list of posts in a two-column grid. onResume empties the list
 * and starts a coded "adminReport" request for the plain account id on the thread pool. ReportTask
 * fetches the reply in the background, then on the main thread fills posts from its "posts" array.
 * It also shows the noPost view when that array is empty. The adapter is given posts in onCreate
 * and is told of every change made to it.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drariren.iranhdm.Adapters.GridPostAdapter;
import com.drariren.iranhdm.Classes.Post;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.SessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Management reports for an admin: the posts that wait for review or were reported, with their
 * review status. A post opens as in the club, where the admin's status dialog acts on it, and the
 * list is reloaded on every return.
 */
public class AdminReportActivity extends AppCompatActivity {
    Activity context;
    ArrayList<Post> posts = new ArrayList<>();
    GridPostAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_report);
        context = this;
        ChangeFont.setFont(context, getWindow().getDecorView(), ChangeFont.SANS);
        RecyclerView recyclerView = findViewById(R.id.postRecycler);
        // Reporting right-to-left makes the grid fill each row from the right.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2) {
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        });
        adapter = new GridPostAdapter(context, posts, 1);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing before each fetch keeps a return to the screen from adding the same posts
        // twice, and notifying at once keeps the adapter from showing rows that are gone.
        posts.clear();
        adapter.notifyDataSetChanged();
        ConnectToNet net = new ConnectToNet();
        net.setMethod("adminReport", true);
        // The id is passed plain, because setMethod(..., true) makes getResult run each parameter
        // through Coding.getCoded.
        net.setParametrs(SessionManager.getAccountId(false));
        // The thread pool lets this request run alongside other AsyncTasks rather than waiting
        // behind them on the serial executor.
        new ReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
    }

    class ReportTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... net) {
            return net[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // A failed request gives "", which makes this throw JSONException. The list then
                // stays empty and noPost keeps its previous visibility.
                JSONObject jsonObject = new JSONObject(s);
                JSONArray jsonPosts = jsonObject.getJSONArray("posts");
                findViewById(R.id.noPost).setVisibility(jsonPosts.length() > 0 ? View.GONE : View.VISIBLE);
                for (int i = 0; i < jsonPosts.length(); i++) {
                    posts.add(new Post(jsonPosts.getJSONObject(i)));
                }
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
