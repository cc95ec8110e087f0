/*
 * Takes a phone number, checks it on the device, and asks the server for a verification code
 * through GetCodeTask on a pool thread. The click handler builds a ConnectToNet request with
 * method "getCode" and the phone as its parameter. The task calls getResult off the UI thread and
 * parses the reply in onPostExecute. A JSON reply whose "result" is true opens VerifCodeActivity
 * with the returned "id" as the "accId" extra and closes this screen. Any other reply, or text
 * that is not JSON, shows the server error toast.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.drariren.iranhdm.Tools.ConnectToNet;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Set to this when the field is initialised, so the anonymous click listener and the inner
     * task can build toasts and intents without qualifying the outer instance.
     */
    Activity context = this;

    Button getCodeB;
    EditText phoneE;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Log.e("Activity","----------> Login");

        initViews();

        getCodeB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String phone = phoneE.getText().toString();
                // phone numbers must be 11 digits starting with 0
                if(phone.equals("") || phone.length() != 11 || !(phone.charAt(0) == '0')){
                    Toast.makeText(context,getResources().getString(R.string.phoneError), Toast.LENGTH_SHORT).show();
                }else {
                    ConnectToNet connectToNet = new ConnectToNet();
                    connectToNet.setMethod("getCode");
                    connectToNet.setParametrs(phone);

                    // THREAD_POOL_EXECUTOR runs the request alongside other AsyncTasks instead of
                    // queueing it on the default serial executor, and each valid tap starts its
                    // own request.
                    new GetCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,connectToNet);
                }
            }
        });
    }

    void initViews(){
        getCodeB = findViewById(R.id.getCodeB);
        phoneE = findViewById(R.id.phoneE);
    }


    public class GetCodeTask extends AsyncTask<ConnectToNet , Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... cn) {
            ConnectToNet connectToNet = cn[0];

            return connectToNet.getResult();
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);


            try {
                JSONObject jsonObject = new JSONObject(result);

                // getBoolean throws JSONException when "result" is missing or not a boolean, which
                // lands in the catch below and shows the same toast as a false result.
                if(jsonObject.getBoolean("result")) {

                    Intent intent = new Intent(context,VerifCodeActivity.class);
                    intent.putExtra("accId",jsonObject.getString("id"));
                    startActivity(intent);
                    // Finishing here removes this screen from the back stack, so Back from the
                    // verification screen does not return to it.
                    finish();

                }else {
                    Toast.makeText(context,getResources().getString(R.string.serverError), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Log.e("e c", ""+e);
                Toast.makeText(context,getResources().getString(R.string.serverError), Toast.LENGTH_SHORT).show();
            }

        }
    }
}
