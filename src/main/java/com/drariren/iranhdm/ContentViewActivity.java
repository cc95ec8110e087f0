/*
 * Shows one content item whose id arrives in the "id" intent extra. onCreate binds the views and
 * sends a contentView request with the account id and content id. ContentTask fills date, view
 * count, pre-title and title, chooses the picture source, and renders the HTML body in a WebView.
 * For the picture, a "feId" of "0" means the bundled default drawable. Otherwise a locally cached
 * file is used if one exists; if not, a thumbnail is loaded from the server and cached under that
 * feId.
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

public class ContentViewActivity extends AppCompatActivity {
    /**
     * Initialised to this at construction and used as the Picasso and font context.
     */
    Activity context = this;
    String contentId = "0";
    TextView date;
    TextView viewCount;
    TextView preTitle;
    TextView title;
    ImageView pic;
    WebView content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_view);
        ChangeFont.setFont(context, getWindow().getDecorView(), ChangeFont.SANS);

        // getStringExtra returns null when the extra is absent, so the default "0" is replaced
        // either by the given id or by null.
        contentId = (getIntent()).getStringExtra("id");
        initView();


        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("contentView");
        connectToNet.setParametrs(SessionManager.getAccountId(false));
        // Parameter order is account id, then content id.
        connectToNet.setParametrs(contentId);

        new ContentViewActivity.ContentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);

    }

    void initView() {
        date = findViewById(R.id.contentDate);
        viewCount = findViewById(R.id.viewCount);
        preTitle = findViewById(R.id.preTitle);
        title = findViewById(R.id.title);
        pic = findViewById(R.id.contentPic);
        content = findViewById(R.id.contentText);

    }

    public class ContentTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject inside = new JSONObject(s);
                date.setText(inside.getString("date"));
                viewCount.setText(inside.getString("viewCount"));
                preTitle.setText(inside.getString("preTitle"));
                title.setText(inside.getString("title"));

                // feId is compared as a string, so only exactly "0" selects the default image.
                if (!inside.getString("feId").equals("0")) {

                    // A cache hit loads the stored file, so no server request is made for the
                    // picture.
                    if (ImageCaching.isCached(inside.getString("feId"))) {
                        Picasso.with(context).load(ImageCaching.getImageFile(inside.getString("feId"))).placeholder(R.drawable.def_back).into(pic);
                    } else {
                        // The same thumbnail address is built twice: once to display it now and
                        // once to store it under feId, so the next visit takes the cached branch.
                        // The placeholder shows until Picasso finishes loading.
                        Picasso.with(context).load(ImageCaching.getThumb(Variables.serverAddress + inside.getString("pic"), 2)).placeholder(R.drawable.def_back).into(pic);
                        ImageCaching IC = new ImageCaching();
                        IC.cacheImage(ImageCaching.getThumb(Variables.serverAddress + inside.getString("pic"), 2), inside.getString("feId"));
                    }
                } else {
                    pic.setImageResource(R.drawable.def_back);
                }

                // Using the server address as the base URL makes relative image and link paths in
                // "desc" resolve against the server.
                String serverAddress = Variables.serverAddress;
                String mimeType = "text/html";
                String encoding = "UTF-8";
                // The inline style loads the bundled sans font from the app's assets and forces a
                // dark background, white justified right-to-left text and full-width rounded
                // images onto every element of the server's HTML.
                String htmlText = "<html><head><style type='text/css'>" +
                        "@font-face {font-family: 'sans';src: url('file:///android_asset/fonts/sans.ttf')}" +
                        "*{padding:0 0px;font-family: 'sans' !important;background: #262626 !important;font-size: 14px !important; line-height: 2; text-align: justify; direction:rtl; color: #fff}" +
                        " img {width:100%; height : auto; border-radius : 10px; box-shadow : 0px 0px 8px gray;}" +
                        "</style></head>" +
                        "<body>" + inside.getString("desc") + "</body></html>";
                // An empty history URL is passed, so no history address is recorded for this page.
                content.loadDataWithBaseURL(serverAddress, htmlText, mimeType, encoding, "");


            } catch (JSONException jj) {
                // A missing key stops the update at that point, and the fields set before it keep
                // their new values.
                ShowLog.show("ee", jj.toString());
            }

        }
    }
}
