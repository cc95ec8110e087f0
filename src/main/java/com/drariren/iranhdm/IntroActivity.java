/*
 * Shows the intro layout for two seconds, then opens MainActivity if
 * SessionManager.getAccountId(true) returns anything other than "00", otherwise LoginActivity.
 * Either way the intro finishes itself, so Back does not return to it. The delayed jump is posted
 * on a main-looper Handler, and onDestroy clears it.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.drariren.iranhdm.Tools.SessionManager;

public class IntroActivity extends AppCompatActivity {
    Activity context = this;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        (handler = new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            // Runs on the main thread after the 2000 ms delay, unless onDestroy has removed it
            // first.
            @Override
            public void run() {
                if(!SessionManager.getAccountId(true).equals("00"))
                {
                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash screen early drops the pending jump to the next screen.
        handler.removeCallbacksAndMessages(null);
    }
}
