/*
 * Shows a server-supplied about text in a web view. onCreate builds a ConnectToNet request for the
 * "aboutUs" method with the account id and runs it through DateTask. The task fetches the raw
 * result off the main thread, then parses it as JSON and wraps its "about" field in a styled page.
 * That page is loaded into webView, so webView must be looked up before the task starts.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.SessionManager;
import com.drariren.iranhdm.Tools.Variables;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutUsActivity extends AppCompatActivity {

    Activity context;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        context = this;

        ChangeFont.setFont(context, getWindow().getDecorView(), ChangeFont.SANS);

        webView = findViewById(R.id.content);


        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("aboutUs");
        connectToNet.setParametrs(SessionManager.getAccountId(false));

        // The thread-pool executor lets this request run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        new DateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    class DateTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = new JSONObject(s);
                String base = Variables.serverAddress;
                String mimeType = "text/html";
                String encoding = "UTF-8";
                String historyUrl="";
                // The inline style loads the bundled sans font from assets, forces a dark
                // background, white right-to-left justified text, and scales images to the full
                // width.
                String css="<html><head><style type='text/css'>@font-face {font-family: 'sans';src: url('file:///android_asset/fonts/sans.ttf')}"
                        +"*{padding:0 0px;" +
                        "font-family: 'sans' !important;" +
                        "background: #262626 !important;" +
                        "font-size: 14px !important; " +
                        "line-height: 2; " +
                        "text-align: justify; " +
                        "direction:rtl; " +
                        "color: #fff}" +
                        " img {width:100%; height : auto; border-radius : 10px; box-shadow : 0px 0px 8px gray;}" +
                        "</style></head><body>";

                String html = css
                        + jsonObject.getString("about")
                        +"</body></html>";

                // Using the server address as base lets relative image and link paths inside the
                // about HTML resolve against the server.
                webView.loadDataWithBaseURL(base, html, mimeType, encoding, historyUrl);
            } catch (JSONException e) {
                // If the response is not valid JSON or lacks "about", nothing is loaded and the
                // web view stays empty.
                e.printStackTrace();
            }
        }
    }
}
