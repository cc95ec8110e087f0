/*
 * Shows another user's profile: header details and a two-column grid of their posts. onCreate
 * reads the target id from the "id" extra, builds the grid and sends a getProfileDetail request on
 * a ProfileTask. onResume calls getPost, which sends getPostList on a PostsTask with the account
 * id, the coded target id and the from/to bounds. Both tasks call getResult on the thread pool and
 * parse the JSON reply on the main thread. ProfileTask fills the header views; PostsTask appends
 * to the posts list that the GridPostAdapter shares.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drariren.iranhdm.Adapters.GridPostAdapter;
import com.drariren.iranhdm.Classes.Post;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.Coding;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.ImageCaching;
import com.drariren.iranhdm.Tools.SessionManager;
import com.drariren.iranhdm.Tools.Variables;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewProfileActivity extends AppCompatActivity {
    ImageView avatar;
    TextView nameFamily, bio, points, postCounts, weekRank, totalRank, noPost;
    Activity context;
    GridLayoutManager layoutManager;
    RecyclerView recyclerView;
    FloatingActionButton fab;
    ArrayList<Post> posts = new ArrayList<>();
    GridPostAdapter adapter;
    PostsTask postsTask;
    /**
     * This default is always replaced in onCreate by the intent extra; if the extra is absent,
     * getStringExtra returns null and id becomes null.
     */
    String id = "1109";
    /**
     * Neither bound changes anywhere here, so every posts request asks for the range 0 to 12.
     */
    int from = 0, to = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_profile);

        // id must be set before either request, since both send it.
        id = getIntent().getStringExtra("id");

        context = this;
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");


        // context is assigned above first because initRecycler passes it to the layout manager and
        // adapter, and the adapter must exist before onResume calls getPost.
        initRecycler();
        avatar = findViewById(R.id.imageProfile);
        nameFamily = findViewById(R.id.name);
        bio = findViewById(R.id.bio);
        postCounts = findViewById(R.id.postCount);
        points = findViewById(R.id.points);
        totalRank = findViewById(R.id.totalRank);
        weekRank = findViewById(R.id.weeklyRank);
        noPost = findViewById(R.id.noPost);
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getProfileDetail");
        // The account id is added first and the coded target id second, the same order getPostList
        // uses below.
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(Coding.getCoded(id));
        new ProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);

    }

    void initRecycler() {
        recyclerView = findViewById(R.id.postRecycler);
        // Forcing isLayoutRTL to true makes the two columns fill right to left whatever the device
        // locale.
        layoutManager = new GridLayoutManager(context, 2) {
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GridPostAdapter(context, posts);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        getPost();
    }

    void getPost() {
        // Clearing first and cancelling the previous request stop a second response from
        // appending duplicates. The notify is needed because the adapter holds this same list.
        posts.clear();
        adapter.notifyDataSetChanged();

        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getPostList");
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(Coding.getCoded(id));
        connectToNet.setParametrs(from + "");
        connectToNet.setParametrs(to + "");

        // cancel(false) lets a running getResult finish, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so a stale reply never reaches the list.
        if (postsTask != null) postsTask.cancel(false);
        postsTask = new PostsTask();
        postsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    class ProfileTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... params) {
            // getResult runs on a pool thread, so the network call stays off the main thread.
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject jsonObject = new JSONObject(s);
                // When result is false nothing is updated and the header keeps its layout
                // defaults.
                if (jsonObject.getBoolean("result")) {

                    // feId arrives encoded and is decoded again at each use; a decoded "0" means
                    // no avatar and falls to ic_boy.
                    if (!Coding.DecodeV(jsonObject.getString("feId")).equals("0"))
                        if (ImageCaching.isCached(Coding.DecodeV(jsonObject.getString("feId")))) {
                            Picasso.with(context).load(ImageCaching.getImageFile(Coding.DecodeV(jsonObject.getString("feId"))))
                                    .placeholder(R.drawable.ic_boy)
                                    .into(avatar);
                        } else {
                            // This branch sets no placeholder, so the ImageView keeps whatever it
                            // showed until the thumbnail loads.
                            Picasso.with(context).load(ImageCaching.getThumb(Variables.serverAddress + Coding.DecodeV(jsonObject.getString("avatar")), 2))
                                    .into(avatar);
                            new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.serverAddress + Coding.DecodeV(jsonObject.getString("avatar")), 2), Coding.DecodeV(jsonObject.getString("feId")));
                        }
                    else avatar.setImageResource(R.drawable.ic_boy);


                    // Name and family are decoded separately and joined with one space.
                    nameFamily.setText(String.format("%s %s", Coding.DecodeV(jsonObject.getString("name")), Coding.DecodeV(jsonObject.getString("family"))));
                    bio.setText(Coding.DecodeV(jsonObject.getString("bio")));
                    points.setText(Coding.DecodeV(jsonObject.getString("points")));
                    weekRank.setText(Coding.DecodeV(jsonObject.getString("weekRate")));
                    totalRank.setText(Coding.DecodeV(jsonObject.getString("totalRate")));

                }
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }
    }

    class PostsTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.getBoolean("result")) {

                    // The count is shown as the raw string, while the check below reads the same
                    // field as an int.
                    postCounts.setText(jsonObject.getString("count"));

                    if (jsonObject.getInt("count") > 0) {
                        noPost.setVisibility(View.GONE);
                        // The posts field is a string holding a JSON array, so it is parsed a
                        // second time here.
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("posts"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = new JSONObject(jsonArray.getString(i));
                            posts.add(new Post(object));
                            // The adapter is notified after every added post, so the grid
                            // refreshes once per item.
                            adapter.notifyDataSetChanged();
                        }
                    } else noPost.setVisibility(View.VISIBLE);


                }
            } catch (JSONException err) {
                // A parse failure is only printed; whatever was added before the error stays in
                // the list.
                err.printStackTrace();
            }
        }
    }
}
