/*
 * Second step of login: sends the account id from the "accId" extra and the typed code to
 * checkCode. On success it stores the returned account fields in the private "session"
 * SharedPreferences, opens MainActivity and finishes itself, so Back does not return here. An
 * empty code shows phoneError without any request, and a false result shows verifCodeError. A
 * reply that cannot be read, or that lacks any of the stored fields, shows serverError.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.drariren.iranhdm.Tools.Coding;
import com.drariren.iranhdm.Tools.ConnectToNet;

import org.json.JSONObject;

public class VerifCodeActivity extends AppCompatActivity {
    Button loginB;
    EditText codeE;
    Activity context = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verif_code);
        // Declared final so the click listener can capture it.
        final  String accId =  getIntent().getStringExtra("accId");
        initViews();
        loginB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = codeE.getText().toString();
                // Only the empty string is rejected; a code made of spaces is still sent.
                if(!code.equals("")){
                    Log.e("Test", "click");
                    ConnectToNet net = new ConnectToNet();
                    net.setMethod("checkCode");
                    net.setParametrs(accId);
                    net.setParametrs(code);
                    // Each accepted click starts its own request.
                    new CheckCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,net);
                }else {
                    Toast.makeText(context,getResources().getString(R.string.phoneError),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    void initViews(){
        loginB = findViewById(R.id.loginB);
        codeE = findViewById(R.id.verifCode);
    }

    public class CheckCodeTask extends AsyncTask<ConnectToNet, Void, String>{

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(s);
                // A missing or non-boolean "result" throws and ends in the outer catch's
                // serverError.
                if(jsonObject.getBoolean("result")) {
                    SharedPreferences pref = context.getSharedPreferences("session", Context.MODE_PRIVATE);
                    try {
                        // id, phone and presenter are stored through Coding.getCoded, and the
                        // remaining fields are stored as received. Each apply is a separate
                        // asynchronous write, so if a later key is missing, the earlier fields
                        // stay saved, serverError is shown and the return skips navigation.
                        pref.edit().putString("id", Coding.getCoded(jsonObject.getString("id"))).apply();
                        pref.edit().putString("phone", Coding.getCoded(jsonObject.getString("phone"))).apply();
                        pref.edit().putString("presenter", Coding.getCoded(jsonObject.getString("presenter"))).apply();
                        pref.edit().putString("male", jsonObject.getString("male")).apply();
                        pref.edit().putString("nationalCode", jsonObject.getString("nationalCode")).apply();
                        pref.edit().putString("feId", jsonObject.getString("feId")).apply();
                        pref.edit().putString("name", jsonObject.getString("name")).apply();
                        pref.edit().putString("avatar", jsonObject.getString("avatar")).apply();
                        pref.edit().putString("family", jsonObject.getString("family")).apply();
                        pref.edit().putString("userName", jsonObject.getString("userName")).apply();
                        pref.edit().putString("slogan", jsonObject.getString("slogan")).apply();
                        pref.edit().putString("birthDate", jsonObject.getString("birthDate")).apply();
                        pref.edit().putString("cityCode", jsonObject.getString("cityCode")).apply();
                    }catch (Exception e){
                        Toast.makeText(context,getResources().getString(R.string.serverError),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        // finish() removes this screen, so Back from MainActivity does not reopen
                        // code entry.
                        Intent i = new Intent(context,MainActivity.class);
                        startActivity(i);
                        finish();
                    }catch (Exception e){
                        Toast.makeText(context,getResources().getString(R.string.serverError),Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(context,getResources().getString(R.string.verifCodeError),Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(context,getResources().getString(R.string.serverError),Toast.LENGTH_SHORT).show();
            }
        }
    }
}
