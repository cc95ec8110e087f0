/*
 * Shows one facility. onCreate sends a "facilityView" request with the account id and the "id"
 * extra, run on the thread pool by FacilityTask. The task's onPostExecute shows or hides the buy
 * button according to "hasBuy", then sets the title, the picture and the HTML description. The buy
 * button opens BuyTicketActivity with the id and facilityName, which onPostExecute overwrites with
 * the name from the reply.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.G;
import com.drariren.iranhdm.Tools.ImageCaching;
import com.drariren.iranhdm.Tools.SessionManager;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.Variables;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class FacilityView extends AppCompatActivity {
    Activity context = this;
    String facilityId = "0",facilityName = "";
    TextView title ,buyTicket;
    ImageView pic;
    WebView content;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facility_view);
        ChangeFont.setFont(context, getWindow().getDecorView(), ChangeFont.SANS);
        facilityId=getIntent().getStringExtra("id");
        // The name is forwarded to BuyTicketActivity with the id; the reply's name replaces it.
        facilityName =getIntent().getStringExtra("name");
        initView();
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("facilityView");
        // Parameters are appended in order: the account id, then the facility id.
        connectToNet.setParametrs(SessionManager.getAccountId(false));
        connectToNet.setParametrs(facilityId);
        new FacilityTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,connectToNet);
    }
    void initView()
    {
        title = findViewById(R.id.title);
        pic = findViewById(R.id.contentPic);
        content = findViewById(R.id.contentText);
        buyTicket = findViewById(R.id.buyBtn);
        // Passes the intent's id and the facility's name, the reply's once it has arrived.
        buyTicket.setOnClickListener(v->{
            Intent intent = new Intent(context,BuyTicketActivity.class);
            intent.putExtra("id",facilityId);
            intent.putExtra("name",facilityName);
            startActivity(intent);
        });
    }
    public class FacilityTask extends AsyncTask<ConnectToNet,Void,String>
    {


        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            // Blocking network call on the background thread; the raw reply goes to onPostExecute.
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(s);
                // "hasBuy" is read first, so if it is missing the JSONException skips every later
                // step and the screen stays unfilled.
                if(jsonObject.getBoolean("hasBuy"))
                {
                    buyTicket.setVisibility(View.VISIBLE);
                }
                else
                {
                    buyTicket.setVisibility(View.GONE);
                }
                //=================标题=======================
                title.setText(jsonObject.getString("name"));
                // Keeps the name for the buy-ticket intent, so a tap after this point forwards the
                // reply's name.
                facilityName = jsonObject.getString("name");
                // Switches the title to the bold font after its text is set.
                ChangeFont.setFont(context, title, ChangeFont.SANS_B);
                //============================图片==========================
                if (ImageCaching.isCached(jsonObject.getString("feId"))) {
                    Picasso.with(G.context)
                            .load(ImageCaching.getImageFile(jsonObject.getString("feId")))
                            .placeholder(R.drawable.def_back)
                            .into(pic);
                } else {
                    // On a cache miss the full server image is shown, while the cache stores the
                    // getThumb(..., 0) version of the same path under feId. There is no feId "0"
                    // check, so every reply goes through the cache lookup.
                    Picasso.with(G.context)
                            .load(Variables.serverAddress+jsonObject.getString("pic"))
                            .placeholder(R.drawable.def_back)
                            .into(pic);

                    /////////////添加缓存
                    ImageCaching imageCaching = new ImageCaching();
                    imageCaching.cacheImage(ImageCaching.getThumb(Variables.serverAddress + jsonObject.getString("pic"),0), jsonObject.getString("feId"));
                }
                // The same stylesheet and HTML wrapper as the event detail screen: bundled sans
                // font, dark background, right-to-left justified text.
                String fontfile = "sans";
                String into = "*{padding:0 0px;font-family: '" + fontfile + "' !important;background: #262626 !important;font-size: 14px !important; line-height: 2; text-align: justify; direction:rtl; color: #fff} img {width:100%; height : auto; border-radius : 10px; box-shadow : 0px 0px 8px gray;}";
                String header = "<html><head><style type='text/css'>@font-face {font-family: '" + fontfile + "';src: url('file:///android_asset/fonts/" + fontfile + ".ttf')}" + into + "</style></head><body>";
                String footer = "</body></html>";
                String myHtml = jsonObject.getString("desc");
                // The server address as base URL lets relative paths in the description resolve
                // against the server.
                content.loadDataWithBaseURL(Variables.serverAddress, header + myHtml + footer, "text/html", "UTF-8", "");
            } catch (JSONException e) {
                ShowLog.show("ee",e.toString());
            }

        }
    }
}
