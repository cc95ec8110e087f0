/*
 * Loads one content record chosen by the "id" extra and fills the text fields, a picture and two
 * WebViews. onCreate binds the views before starting ContentTask so that onPostExecute can write
 * to them. The reply is read as JSON without checking a "result" flag, and its values are used as
 * received, with no Coding.DecodeV step. The "bio" and "vasiat" HTML fragments are each wrapped in
 * a page styled with the bundled font, a dark background, right-to-left justified text and
 * full-width images. The picture follows the same cache-or-download pattern, keyed by feId.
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

public class ShahidViewActivity extends AppCompatActivity {

    TextView bDate,bPlace,shDate,shPlace,title;
    WebView bio,vasiat;
    ImageView pic;
    Activity context = this;
    String contentId = "0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shahid_view);
        ChangeFont.setFont(context,getWindow().getDecorView(),ChangeFont.SANS);
        contentId = getIntent().getStringExtra("id");
        initView();
        // The account id and the content id are the two parameters of shahidView.
        ConnectToNet net = new ConnectToNet();
        net.setMethod("shahidView");
        net.setParametrs(SessionManager.getAccountId(false));
        net.setParametrs(contentId);
        new ContentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,net);
    }

    void initView(){
        bDate = findViewById(R.id.bDate);
        bPlace = findViewById(R.id.bPlace);
        shDate = findViewById(R.id.shDate);
        shPlace = findViewById(R.id.shPlace);
        title = findViewById(R.id.name);
        pic = findViewById(R.id.contentPic);
        bio = findViewById(R.id.bio);
        vasiat = findViewById(R.id.vasiat);
    }

    /**
     * doInBackground blocks on getResult off the main thread; onPostExecute fills the views on the
     * main thread.
     */
    public class ContentTask extends AsyncTask<ConnectToNet,Void,String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = new JSONObject(s);
                bDate.setText(jsonObject.getString("birthDate"));
                bPlace.setText(jsonObject.getString("birthPlace"));
                shDate.setText(jsonObject.getString("shDate"));
                shPlace.setText(jsonObject.getString("shPlace"));
                title.setText(jsonObject.getString("name"));
                // A feId of "0" means there is no picture, so def_back2 is shown; otherwise a
                // cached file is used if present.
                if(!jsonObject.getString("feId").equals("0")){
                    if(ImageCaching.isCached(jsonObject.getString("feId"))){
                        Picasso.with(context).
                                load(ImageCaching.getImageFile(jsonObject.getString("feId"))).
                                placeholder(R.drawable.def_back2).
                                into(pic);
                    }else {
                        // Cache miss: shows the server thumbnail with def_back2 as its placeholder
                        // and stores it under feId for later views.
                        Picasso.with(context).
                                load(ImageCaching.getThumb(Variables.serverAddress + jsonObject.getString("pic"),2)).
                                placeholder(R.drawable.def_back2).
                                into(pic);
                        ImageCaching imageCaching = new ImageCaching();
                        imageCaching.cacheImage(ImageCaching.getThumb(Variables.serverAddress + jsonObject.getString("pic"),2),jsonObject.getString("feId"));
                    }

                }else {
                    pic.setImageResource(R.drawable.def_back2);
                }
                String mime = "text/html";
                String encoding = "UTF-8";
                // Relative URLs inside the HTML, such as img sources, resolve against the server
                // address.
                String baseUrl = Variables.serverAddress;
                // The font-face URL points into the app's assets. The * rule forces the font,
                // background, size and right-to-left direction on every element, overriding inline
                // styles with !important, and images are stretched to full width.
                String data = "<html><head><style type='text/css'>" +
                        "@font-face {font-family: 'sans';" +
                        "src: url('file:///android_asset/fonts/sans.ttf')}" +
                        "*{padding:0 0px;font-family: 'sans' !important;background: #262626 !important;font-size: 14px !important; line-height: 2; " +
                        "text-align: justify; direction:rtl; color: #fff} img {width:100%; height : auto; border-radius : 10px; " +
                        "box-shadow : 0px 0px 8px gray;}" +
                        "</style></head><body>"+jsonObject.getString("bio") +
                        "</body></html>";
                // The empty last argument is the history URL.
                bio.loadDataWithBaseURL(baseUrl, data, mime, encoding, "");
                // Same wrapper as bio, around the "vasiat" fragment.
                String data2 = "<html><head><style type='text/css'>" +
                        "@font-face {font-family: 'sans';" +
                        "src: url('file:///android_asset/fonts/sans.ttf')}" +
                        "*{padding:0 0px;font-family: 'sans' !important;background: #262626 !important;font-size: 14px !important; line-height: 2; " +
                        "text-align: justify; direction:rtl; color: #fff} img {width:100%; height : auto; border-radius : 10px; " +
                        "box-shadow : 0px 0px 8px gray;}" +
                        "</style></head><body>"+jsonObject.getString("vasiat") +
                        "</body></html>";
                vasiat.loadDataWithBaseURL(baseUrl, data2, mime, encoding, "");
            } catch (JSONException e) {
                // A missing key stops processing at that point; fields set before it keep their
                // new values, and the later ones stay empty.
                ShowLog.show("ee",e.toString());
            }
        }
    }
}
