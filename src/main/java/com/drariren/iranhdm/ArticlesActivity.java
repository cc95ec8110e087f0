/*
 * Shows a list of articles that grows page by page as the user scrolls. getArticle sends an
 * "artilceList" request for the current page, and ArticleTask parses the "contents" array into
 * Article objects appended to arrayList. The scroll listener and the task share the counters
 * declared at the bottom of the class. loadingS blocks further requests until the item count grows
 * past previousTotal, or until a failed append clears it.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.drariren.iranhdm.Adapters.ArticleAdapter;
import com.drariren.iranhdm.Classes.Article;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.SessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticlesActivity extends AppCompatActivity {

    Activity context = this;
    ArticleAdapter articleAdapter;
    RecyclerView arRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articles);

        initView();
        getArticle(false);
    }

    void initView() {
        arRecyclerView = findViewById(R.id.articleRecycler);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        arRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                visibleItemCount = recyclerView.getChildCount();

                totalItemCount = layoutManager.getItemCount();

                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();


                // After a request, the next page is not asked for until the list has grown beyond
                // the size recorded before it.
                if (loadingS) {
                    if (totalItemCount > previousTotal) {
                        loadingS = false;
                        previousTotal = totalItemCount;
                    }
                }
                // With visibleThreshold 0, loading starts once the last item is on screen: for
                // example 20 items, 6 visible and first visible 14 gives 20 - 6 = 14 <= 14, so a
                // request is sent.
                if (!loadingS && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    // The page is raised before the call so getArticle sends the new page number.
                    page++;

                    getArticle(true);

                    loadingS = true;
                }
            }
        });

        articleAdapter = new ArticleAdapter(context, arrayList);

        arRecyclerView.setLayoutManager(layoutManager);
        arRecyclerView.setAdapter(articleAdapter);
    }

    void getArticle(boolean addToList) {

        // A fresh load starts again from page 0, while appending keeps the page set by the scroll
        // listener.
        if (!addToList) {
            page = 0;
        }

        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("artilceList", true);
        connectToNet.setParametrs(SessionManager.getAccountId(false));
        connectToNet.setParametrs("1");
        connectToNet.setParametrs("" + 0);
        connectToNet.setParametrs("" + page);
        new ArticleTask(addToList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    class ArticleTask extends AsyncTask<ConnectToNet, Void, String> {
        boolean add;

        public ArticleTask(boolean add) {
            this.add = add;
        }

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = new JSONObject(s);

                JSONArray jsonArray = jsonObject.getJSONArray("contents");

                // A fresh load resets every scroll counter and empties the list, so paging
                // restarts as if the screen were new.
                if (!add) {
                    loadingS = false;
                    visibleItemCount = 0;
                    totalItemCount = 0;
                    firstVisibleItem = 0;
                    previousTotal = 0;
                    visibleThreshold = 0;

                    arrayList.clear();
                    articleAdapter.notifyDataSetChanged();
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is read as a string and parsed again into its own object before
                    // building the Article.
                    JSONObject object = new JSONObject(jsonArray.getString(i));

                    arrayList.add(new Article(object));
                    articleAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A failed page is asked for again on the next scroll.
                if (add) {
                    // Stepping the page back and clearing loadingS makes the next scroll request
                    // the same page number again.
                    page--;
                    loadingS = false;
                }
            }
        }
    }

    /**
     * Scroll-paging state read and written by both the scroll listener and ArticleTask, all on the
     * main thread.
     */
    int visibleItemCount = 0;
    int totalItemCount = 0;
    int firstVisibleItem = 0;
    int previousTotal = 0;
    int visibleThreshold = 0;
    boolean loadingS = false;
    int page = 0;

    /**
     * Holds the articles from every loaded page in order. ArticleTask appends to it and clears it
     * on a fresh load.
     */
    ArrayList<Article> arrayList = new ArrayList<>();
}
