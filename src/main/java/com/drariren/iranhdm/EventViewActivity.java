/*
 * Shows one event in detail. onCreate reads the "id" extra and builds an "eventView" request from
 * the account id and that id. It runs the request on the thread pool through ContentTask. The
 * reply's JSON fills the date and title views and the picture, which comes from the local cache or
 * from a size-2 server thumbnail that is then cached. The description is wrapped in a styled
 * right-to-left HTML page and shown in the WebView. initView runs before the task starts, so the
 * fields exist when onPostExecute writes to them.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.ImageCaching;
import com.drariren.iranhdm.Tools.SessionManager;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.Variables;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class EventViewActivity extends AppCompatActivity {
    Activity context = this;
    /**
     * Replaced by the "id" extra in onCreate; getStringExtra gives null when the extra is absent.
     */
    String contentId = "0";
    TextView date, title;
    ImageView pic;
    WebView content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_view);
        ChangeFont.setFont(context, getWindow().getDecorView(), ChangeFont.SANS);
        contentId = getIntent().getStringExtra("id");
        initView();
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("eventView");
        // Parameters are appended in order: the account id first, then the event id.
        connectToNet.setParametrs(SessionManager.getAccountId(false));
        connectToNet.setParametrs(contentId);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        new ContentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);

    }

    void initView() {
        date = findViewById(R.id.contentDate);
        title = findViewById(R.id.title);
        pic = findViewById(R.id.contentPic);
        content = findViewById(R.id.contentText);
    }

    public class ContentTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            // Blocking network call, kept on the background thread; the raw reply string goes to
            // onPostExecute on the main thread.
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            JSONObject jsonObject ;
            try {
                // A reply that is not JSON or lacks any key read below throws JSONException, which
                // is only logged, so the views set before the failure keep their values.
                jsonObject = new JSONObject(s);
                date.setText(jsonObject.getString("date"));
                title.setText(jsonObject.getString("title"));
                //============================图片==========================
                if (!jsonObject.getString("feId").equals("0")) {
                    // The feId is the cache key, so a picture cached on an earlier visit is read
                    // from the local file.
                    if (ImageCaching.isCached(jsonObject.getString("feId"))) {
                        Picasso.with(context)
                                .load(ImageCaching.getImageFile(jsonObject.getString("feId")))
                                .placeholder(R.drawable.def_back)
                                .into(pic);
                    } else {
                        // On a cache miss the size-2 thumbnail is loaded from the server and the
                        // same URL is cached under feId, so the next visit takes the branch above.
                        Picasso.with(context)
                                .load(ImageCaching.getThumb(Variables.serverAddress+jsonObject.getString("pic"),2))
                                .placeholder(R.drawable.def_back)
                                .into(pic);

                        /////////////添加缓存
                        ImageCaching imageCaching = new ImageCaching();
                        imageCaching.cacheImage(ImageCaching.getThumb(Variables.serverAddress+jsonObject.getString("pic"),2), jsonObject.getString("feId"));
                    }
                }
                else
                {
                    pic.setImageResource(R.drawable.def_back);
                }
                String fontfile = "sans";
                // Every element gets the bundled font, a dark background, white 14px justified
                // right-to-left text, and images scaled to full width.
                String into = "*{padding:0 0px;font-family: '" + fontfile + "' !important;background: #262626 !important;font-size: 14px !important; line-height: 2; text-align: justify; direction:rtl; color: #fff} img {width:100%; height : auto; border-radius : 10px; box-shadow : 0px 0px 8px gray;}";
                // The @font-face rule loads fonts/sans.ttf from the app assets.
                String header = "<html><head><style type='text/css'>@font-face {font-family: '" + fontfile + "';src: url('file:///android_asset/fonts/" + fontfile + ".ttf')}" + into + "</style></head><body>";
                String footer = "</body></html>";
                String myHtml = jsonObject.getString("desc");
                // Using the server address as the base URL makes relative image and link paths in
                // the description resolve against the server.
                content.loadDataWithBaseURL(Variables.serverAddress, header + myHtml + footer, "text/html", "UTF-8", "");
            } catch (JSONException e) {
                ShowLog.show("ee",e.toString());
            }

        }
    }
}
