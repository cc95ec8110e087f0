/*
 * Shows the signed-in account's profile page in one of two layouts, chosen by whether
 * SessionManager holds a name. When a name is set, onCreate wires swipe-to-refresh, a two-column
 * post grid and the header views, then starts two background requests through ConnectToNet.
 * ProfileTask fills the header and the avatar, and PostsTask fills the shared posts list that
 * GridPostAdapter displays. Both tasks parse the JSON reply on the main thread in onPostExecute,
 * and a swipe repeats both requests. When no name is set, only a button that opens
 * EditProfileActivity is wired, and the other view fields stay null.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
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

public class MyPageActivity extends AppCompatActivity {
    Activity context;
    Button comB,fab;
    ImageView avatar;
    TextView nameFamily,bio,postCounts,points,totalRank,weekRank,noPost;
    GridPostAdapter adapter;
    GridLayoutManager layoutManager;
    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    /**
     * Decides both the layout and which views get bound; when false, refreshLayout, adapter and
     * the header views are never assigned, so getPost and getProfileDetail may only run when this
     * is true.
     */
    boolean complete = false;
    /**
     * The same list instance is handed to GridPostAdapter, so clearing or adding here shows in the
     * grid once notifyDataSetChanged is called.
     */
    ArrayList<Post> posts = new ArrayList<>();
    NestedScrollView nsv;
    /**
     * The range sent with getPostList; nothing here changes it, so every request asks for 0 to 12.
     */
    int from = 0,to = 12;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // the profile counts as complete once a name has been set
        complete = SessionManager.getName(false).equals("") ? false :  true;
        if(complete)
            setContentView(R.layout.activity_my_page_complete);
        else
            setContentView(R.layout.activity_my_page);
        // Runs after setContentView because it walks the decor view, which only holds the chosen
        // layout's views from that point on.
        ChangeFont.setFont(context,getWindow().getDecorView(),"sans.ttf");
        if(complete){
            refreshLayout = findViewById(R.id.refresh);
            // A swipe reloads both the header and the posts; PostsTask is what turns the spinner
            // off.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getProfileDetail();
                    getPost();
                }
            });
            // Must run before getPost, which calls notifyDataSetChanged on the adapter created
            // here.
            initRecycler();
            fab = findViewById(R.id.addPost);
            avatar = findViewById(R.id.imageProfile);
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context,EditProfileActivity.class);
                    startActivity(intent);
                }
            });
            nameFamily = findViewById(R.id.name);
            bio = findViewById(R.id.bio);
            postCounts = findViewById(R.id.postCount);
            points = findViewById(R.id.points);
            totalRank = findViewById(R.id.totalRank);
            weekRank = findViewById(R.id.weeklyRank);
            noPost = findViewById(R.id.noPost);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context,CreatePostActivity.class);
                    context.startActivity(intent);
                }
            });
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) fab.getLayoutParams();
            fab.setLayoutParams(layoutParams);
            // Initial load; the two requests run in parallel and may finish in either order.
            getProfileDetail();
            getPost();
        }else {
            comB = findViewById(R.id.completeProB);
            // Incomplete profile: this button is the only interactive view bound.
            comB.setOnClickListener(view -> {
                Intent intent = new Intent(context, EditProfileActivity.class);
                context.startActivity(intent);
            });
        }
    }

    /**
     * Clears the list and notifies first so old posts vanish before the reply arrives; without
     * this, each refresh would append a second copy of the same page.
     */
    void getPost(){
        posts.clear();
        adapter.notifyDataSetChanged();
        ConnectToNet net = new ConnectToNet();
        net.setMethod("getPostList",true);
        // The account id is passed twice, then from and to as decimal strings, e.g. "0" and "12".
        net.setParametrs(SessionManager.getAccountId(false));
        net.setParametrs(SessionManager.getAccountId(false));
        net.setParametrs(from + "");
        net.setParametrs(to + "");
        // THREAD_POOL_EXECUTOR lets this run alongside ProfileTask instead of queuing behind it on
        // AsyncTask's default serial executor.
        new PostsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
    }

    void getProfileDetail(){
        ConnectToNet net = new ConnectToNet();
        net.setMethod("getProfileDetail",true);
        net.setParametrs(SessionManager.getAccountId(false));
        net.setParametrs(SessionManager.getAccountId(false));
        new ProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
    }

    void initRecycler(){
        nsv = findViewById(R.id.scrollView);
        recyclerView = findViewById(R.id.postRecycler);
        // Two spans, with isLayoutRTL forced to true so the grid fills right to left whatever the
        // device locale.
        layoutManager = new GridLayoutManager(context,2){
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };
        // Scrolling is handed to the enclosing NestedScrollView, so the grid moves with the header
        // instead of scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GridPostAdapter(context,posts,1);
        recyclerView.setAdapter(adapter);
    }

    /**
     * doInBackground blocks on getResult off the main thread; onPostExecute runs on the main
     * thread and appends to posts.
     */
    class PostsTask extends AsyncTask<ConnectToNet,Void,String>{
        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = new JSONObject(s);
                if(jsonObject.getBoolean("result")){
                    // The count text is set from the reply even when it is zero; a count of 0
                    // shows noPost and adds nothing.
                    postCounts.setText(jsonObject.getString("count"));
                    if(jsonObject.getInt("count") > 0){
                        noPost.setVisibility(View.GONE);
                        // "posts" is read as a string and parsed into an array, and each element
                        // is parsed again as an object.
                        JSONArray jsonPosts = new JSONArray(jsonObject.getString("posts"));
                        for(int i = 0 ; i < jsonPosts.length() ; i++){
                            JSONObject postIns = new JSONObject(jsonPosts.getString(i));
                            posts.add(new Post(postIns));
                            adapter.notifyDataSetChanged();
                        }
                    }else {
                        noPost.setVisibility(View.VISIBLE);
                    }
                }
                // Stops the spinner whether result was true or false; the catch does the same when
                // the reply is not valid JSON.
                refreshLayout.setRefreshing(false);
            } catch (JSONException e) {
                e.printStackTrace();
                refreshLayout.setRefreshing(false);
            }

        }
    }

    /**
     * Fills the header: the avatar is picked from the decoded feId, then each text field is
     * decoded with Coding.DecodeV.
     */
    class ProfileTask extends AsyncTask<ConnectToNet,Void,String>{


        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = new JSONObject(s);
                if(jsonObject.getBoolean("result")){
                    // A decoded feId of "0" means there is no uploaded avatar, so a bundled
                    // drawable is used instead; any other value is tried from the cache first.
                    if(!Coding.DecodeV(jsonObject.getString("feId")).equals("0")){
                        if(ImageCaching.isCached(Coding.DecodeV(jsonObject.getString("feId")))){
                            Picasso.with(context).
                                    load(ImageCaching.getImageFile(Coding.DecodeV(jsonObject.getString("feId")))).
                                    placeholder(R.drawable.ic_boy).
                                    into(avatar);
                        }else {
                            // Cache miss: shows the server thumbnail now and also stores it under
                            // the decoded feId, so the next load takes the isCached branch.
                            Picasso.with(context).
                                    load(ImageCaching.getThumb(Variables.serverAddress + Coding.DecodeV(jsonObject.getString("avatar")),2)).
                                    into(avatar);
                            new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.
                                    serverAddress+ Coding.DecodeV(jsonObject.getString("avatar")),2),Coding.DecodeV(jsonObject.getString("feId")));
                        }

                    }else {
                        // An mf value of 1 selects ic_boy; any other value selects ic_girl.
                        if(jsonObject.getInt("mf") == 1)
                            avatar.setImageResource(R.drawable.ic_boy);
                        else
                            avatar.setImageResource(R.drawable.ic_girl);
                    }
                    // Name and family are joined with one space.
                    nameFamily.setText(Coding.DecodeV(jsonObject.getString("name")) +" "+Coding.DecodeV(jsonObject.getString("family")));
                    bio.setText(Coding.DecodeV(jsonObject.getString("bio")));
                    points.setText(Coding.DecodeV(jsonObject.getString("points")));
                    weekRank.setText(Coding.DecodeV(jsonObject.getString("weekRate")));
                    totalRank.setText(Coding.DecodeV(jsonObject.getString("totalRate")));
                }
            } catch (JSONException e) {
                // On a parse error the header keeps whatever it showed before; the spinner is left
                // for PostsTask to stop.
                e.printStackTrace();
            }
        }
    }
}
