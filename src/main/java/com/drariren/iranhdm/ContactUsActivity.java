/*
 * Fetches contact details for the signed-in account from the server and shows them in fifteen text
 * views: an address, four phone numbers, fax, email and eight assistance numbers. onCreate binds
 * the views in initView before getData starts DateTask, because DateTask's onPostExecute writes
 * into those fields on the UI thread.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity extends AppCompatActivity {
    Activity context;
    TextView address;
    TextView tel1;
    TextView tel2;
    TextView tel3;
    TextView tel4;
    TextView fax;
    TextView email;
    TextView assist1;
    TextView assist2;
    TextView assist3;
    TextView assist4;
    TextView assist5;
    TextView assist6;
    TextView assist7;
    TextView assist8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        context = this;

        ChangeFont.setFont(context, getWindow().getDecorView(), ChangeFont.SANS);
        initView();
        // Must follow initView; the task's result writes into the views bound there.
        getData();
    }


    void initView() {
        address = findViewById(R.id.address);
        tel1 = findViewById(R.id.tel1);
        tel2 = findViewById(R.id.tel2);
        tel3 = findViewById(R.id.tel3);
        tel4 = findViewById(R.id.tel4);
        fax = findViewById(R.id.fax);
        email = findViewById(R.id.email);
        assist1 = findViewById(R.id.assist1);
        assist2 = findViewById(R.id.assist2);
        assist3 = findViewById(R.id.assist3);
        assist4 = findViewById(R.id.assist4);
        assist5 = findViewById(R.id.assist5);
        assist6 = findViewById(R.id.assist6);
        assist7 = findViewById(R.id.assist7);
        assist8 = findViewById(R.id.assist8);

    }

    /**
     * The only parameter sent is the account id.
     */
    void getData() {
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("contactUs");
        connectToNet.setParametrs(SessionManager.getAccountId(false));
        new DateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    class DateTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The keys do not match the view names one to one: "tel" fills tel1, and
            // "assist-tel-N" fills assistN. getString throws on the first missing key, so views
            // set before it keep the new text, views after it keep their layout text, and the
            // exception is only printed.
            try {
                JSONObject jj = new JSONObject(s);
                address.setText(jj.getString("address"));
                tel1.setText(jj.getString("tel"));
                tel2.setText(jj.getString("tel2"));
                tel3.setText(jj.getString("tel3"));
                tel4.setText(jj.getString("tel4"));
                fax.setText(jj.getString("fax"));
                email.setText(jj.getString("email"));
                assist1.setText(jj.getString("assist-tel-1"));
                assist2.setText(jj.getString("assist-tel-2"));
                assist3.setText(jj.getString("assist-tel-3"));
                assist4.setText(jj.getString("assist-tel-4"));
                assist5.setText(jj.getString("assist-tel-5"));
                assist6.setText(jj.getString("assist-tel-6"));
                assist7.setText(jj.getString("assist-tel-7"));
                assist8.setText(jj.getString("assist-tel-8"));


            } catch (JSONException jj) {
                jj.printStackTrace();
            }
        }
    }

}
