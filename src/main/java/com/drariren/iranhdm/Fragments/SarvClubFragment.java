/*
 * Drives the club screen: a horizontal strip of top users, a horizontal strip of post subjects and
 * a two-column grid of posts. Each is backed by a list the fragment owns and fills from a
 * ConnectToNet request run on a pool-thread AsyncTask. Loading chains through the subjects: their
 * reply prepends a "showAll" entry and selects it. Selecting a subject, or switching between all
 * and favourite posts, clears the grid and requests posts for the current subject, favourite flag
 * and range. Pull to refresh repeats the top-user and subject requests.
 */
package com.drariren.iranhdm.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.drariren.iranhdm.Adapters.BestUserAdapter;
import com.drariren.iranhdm.Adapters.ContentCategoryAdapter;
import com.drariren.iranhdm.Adapters.GridPostAdapter;
import com.drariren.iranhdm.Classes.BestUser;
import com.drariren.iranhdm.Classes.ContentCategory;
import com.drariren.iranhdm.Classes.Post;
import com.drariren.iranhdm.Interfaces.selectCategory;
import com.drariren.iranhdm.MyPageActivity;
import com.drariren.iranhdm.R;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.SessionManager;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SarvClubFragment extends Fragment implements selectCategory {
    View rootView;
    Activity context;
    RecyclerView postRecyclerView;
    GridLayoutManager postLayoutManager;
    GridPostAdapter postAdapter;
    RecyclerView categoryRecyclerView;
    LinearLayoutManager categoryLayoutManager;
    RecyclerView bestUserRecyclerView;
    LinearLayoutManager bestUserLayoutManager;
    SwipeRefreshLayout refreshLayout;
    Button allPost, favPosts, myPage;
    /**
     * Shared with GridPostAdapter; getPost empties it and PostsTask refills it, so the adapter
     * must be notified after each change.
     */
    ArrayList<Post> posts = new ArrayList<>();
    PostsTask postsTask;
    /**
     * Range sent with every post request; neither bound is changed in this class.
     */
    int from = 0, to = 12;
    BestUserAdapter bestUserAdapter;
    ArrayList<BestUser> bestUsers = new ArrayList<>();
    ArrayList<ContentCategory> categories = new ArrayList<>();
    ContentCategoryAdapter categoryAdapter;
    /**
     * 1 while the favourite-posts button is active and 0 for all posts; it starts at 1 and is sent
     * as text with each post request.
     */
    int fav = 1;
    /**
     * Id of the selected subject; "0" is the id CategoryTask gives the showAll entry.
     */
    String subjectId = "0";
    boolean first = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_other, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        ChangeFont.setFont(getActivity(),rootView,"sans.ttf");
        initViews();
        myPage.setOnClickListener(view -> {
            Intent intent=new Intent(context,MyPageActivity.class);
            startActivity(intent);
        });
        // Refresh reloads best users and categories. The category reply selects position 0, which
        // reloads posts, and PostsTask stops the spinner, or CategoryTask when its reply fails.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                getBestUsers();
                getCategory();
            }
        });
        // Each adapter is built before its first request, since getBestUsers and getCategory
        // notify their adapters synchronously. The post adapter can come last because getPost runs
        // only from the subject reply or a button tap, both after this method returns.
        initBestRecycler();
        getBestUsers();
        initCategoryRecycler();
        getCategory();
        initPostRecycler();

    }
    /**
     * Empties the grid at once, then requests posts with parameters added in this order: account
     * id, subject id, favourite flag, from, to.
     */
    void getPost() {
        first = false;
        posts.clear();
        postAdapter.notifyDataSetChanged();
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getAllPostList", true);
        connectToNet.setParametrs(SessionManager.getAccountId(false));
        connectToNet.setParametrs(subjectId + "");
        connectToNet.setParametrs(fav + "");
        connectToNet.setParametrs(from + "");
        connectToNet.setParametrs(to + "");
        // The previous filter's request is cancelled, so its reply never reaches the new list.
        if (postsTask != null) postsTask.cancel(false);
        postsTask = new PostsTask();
        postsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    void getCategory() {
        // The strip is emptied so the reply rebuilds it from scratch, showAll included; without
        // this a refresh would append a second set.
        categories.clear();
        categoryAdapter.notifyDataSetChanged();
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getPostSubject", true);
        connectToNet.setParametrs(SessionManager.getAccountId(false));
        new CategoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    /**
     * Requests top users with the account id and the fixed text "6"; a failed or false reply
     * leaves the strip empty, since it was cleared here.
     */
    void getBestUsers() {
        bestUsers.clear();
        bestUserAdapter.notifyDataSetChanged();
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getBestUsers", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs("6");
        new BestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }
    @Override
    public void selectCategory(int position) {
        if (subjectId.equals(categories.get(position).id) && (position != 0)) {
            return;
        }
        // Clears every flag first so only one subject shows as selected.
        for (ContentCategory category : categories) {
            category.selected = false;
        }
        categories.get(position).selected = true;
        categoryAdapter.notifyDataSetChanged();
        subjectId = categories.get(position).id;
        getPost();
    }
    void initPostRecycler() {
        postRecyclerView = rootView.findViewById(R.id.postRecycler);
        postRecyclerView.setNestedScrollingEnabled(false);
        // isLayoutRTL is forced to true, so the two columns fill right to left whatever the
        // device's layout direction.
        postLayoutManager = new GridLayoutManager(context, 2) {
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };
        postRecyclerView.setNestedScrollingEnabled(false);
        postRecyclerView.setLayoutManager(postLayoutManager);
        postAdapter = new GridPostAdapter(context, posts, true);
        postRecyclerView.setAdapter(postAdapter);
    }

    void initBestRecycler() {
        bestUserRecyclerView = rootView.findViewById(R.id.bestRecycler);
        bestUserRecyclerView.setNestedScrollingEnabled(false);
        bestUserLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        bestUserRecyclerView.setNestedScrollingEnabled(false);
        bestUserRecyclerView.setLayoutManager(bestUserLayoutManager);
        bestUserAdapter = new BestUserAdapter(context, bestUsers);
        bestUserRecyclerView.setAdapter(bestUserAdapter);
    }

    void initCategoryRecycler() {
        categoryRecyclerView = rootView.findViewById(R.id.postCategoryRecycler);
        categoryRecyclerView.setNestedScrollingEnabled(false);
        categoryLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        categoryRecyclerView.setNestedScrollingEnabled(false);
        categoryRecyclerView.setLayoutManager(categoryLayoutManager);
        // The fragment itself is passed as the selectCategory callback the adapter reports taps
        // to.
        categoryAdapter = new ContentCategoryAdapter(this, categories,1);
        categoryRecyclerView.setAdapter(categoryAdapter);
    }
    void initViews() {
        myPage= rootView.findViewById(R.id.myPage);
        refreshLayout = rootView.findViewById(R.id.refresh);
        allPost = rootView.findViewById(R.id.lastPosts);
        favPosts = rootView.findViewById(R.id.favPosts);
        allPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while favourites are active: the tapped button takes the _w background
                // and accent text, the other the _p background and white text, and posts reload; a
                // second tap on the active button does nothing.
                if (fav == 1) {
                    allPost.setBackground(getResources().getDrawable(R.drawable.radius_button_back_w));
                    allPost.setTextColor(getResources().getColor(R.color.colorAccent));
                    favPosts.setBackground(getResources().getDrawable(R.drawable.radius_button_back_p));
                    favPosts.setTextColor(getResources().getColor(R.color.white));
                    fav = 0;
                    getPost();
                }
            }
        });
        favPosts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the other button: acts only while all posts are shown, swaps the two
                // styles back, sets fav to 1 and reloads.
                if (fav == 0) {
                    favPosts.setBackground(getResources().getDrawable(R.drawable.radius_button_back_w));
                    favPosts.setTextColor(getResources().getColor(R.color.colorAccent));
                    allPost.setBackground(getResources().getDrawable(R.drawable.radius_button_back_p));
                    allPost.setTextColor(getResources().getColor(R.color.white));
                    fav = 1;
                    getPost();
                }
            }
        });
    }
    /**
     * getResult runs on a pool thread, while parsing and list changes stay in onPostExecute on the
     * main thread, where the adapters may be touched.
     */
    class CategoryTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONArray subjects = new JSONArray(result);
                // The "showAll" entry with id "0" comes first, so selectCategory(0) opens the club
                // unfiltered.
                ContentCategory allCategory=new ContentCategory();
                allCategory.id="0";
                allCategory.title="showAll";
                categories.add(allCategory);
                for (int i = 0; i < subjects.length(); i++) {
                    // Each element is read as a string and reparsed, which accepts both nested
                    // objects and elements holding JSON text.
                    JSONObject subject = new JSONObject(subjects.getString(i));
                    categories.add(new ContentCategory(subject));
                    categoryAdapter.notifyDataSetChanged();

                }
                categoryAdapter.notifyDataSetChanged();
                selectCategory(0);
            } catch (JSONException e) {
                e.printStackTrace();
                // Without subjects no posts are asked for, so the spinner stops here.
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Expects an object whose boolean "result" gates a "users" array; a false result adds nothing
     * and a reply of any other shape is only logged.
     */
    class BestTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject r = new JSONObject(result);
                if (r.getBoolean("result")) {
                    JSONArray users = new JSONArray(r.getString("users"));
                    for (int i = 0; i < users.length(); i++) {
                        // Each user is added and notified one by one, so the strip grows as
                        // entries parse; a bad entry stops the loop with earlier ones kept.
                        JSONObject user = new JSONObject(users.getString(i));
                        bestUsers.add(new BestUser(user));
                        bestUserAdapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    class PostsTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject r = new JSONObject(result);
                if (r.getBoolean("result")) {
                    // This local list shadows the field, which is why the adds below name
                    // SarvClubFragment.this.posts.
                    JSONArray posts = new JSONArray(r.getString("posts"));
                    for (int i = 0; i < posts.length(); i++) {
                        JSONObject post_js = new JSONObject(posts.getString(i));
                        SarvClubFragment.this.posts.add(new Post(post_js));
                    }
                    // Reversed after all are added, so the reply's last post shows first: a reply
                    // of A, B, C displays as C, B, A. Only the new posts are reversed because
                    // getPost emptied the list before the request.
                    Collections.reverse(SarvClubFragment.this.posts);
                    postAdapter.notifyDataSetChanged();
                }
                // The spinner stops whether "result" was true or false; a parse failure stops it
                // in the catch below.
                refreshLayout.setRefreshing(false);
            } catch (JSONException e) {
                e.printStackTrace();
                refreshLayout.setRefreshing(false);
            }
        }
    }
}
