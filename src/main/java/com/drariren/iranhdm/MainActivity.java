/*
 * Runs the main screen: a bar of four image tabs that swap fragments into mainFrame, and a drawer
 * at the end edge holding NavigationFragment. selectedTab is the shared state: onCreate can seed
 * it from the "Tab" intent extra, the tab clicks and onBackPressed change it, and checkSelectedTab
 * turns it into a fragment and a set of icons. On start, AppDetailTask fetches app details. A
 * "minVersion" above 7 shows an update dialog whose button starts DownloadTask; otherwise a
 * non-empty "adsPicUrl" other than "0" shows an ad dialog. DownloadTask saves the APK and installs
 * it only when its package and signatures match this app, and otherwise opens a web page.
 */
package com.drariren.iranhdm;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drariren.iranhdm.Fragments.HomeFragment;
import com.drariren.iranhdm.Fragments.NavigationFragment;
import com.drariren.iranhdm.Fragments.SarvClubFragment;
import com.drariren.iranhdm.Fragments.ShahidFragment;
import com.drariren.iranhdm.Fragments.TicketFragment;
import com.drariren.iranhdm.Interfaces.closeDrawer;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.MyToast;
import com.drariren.iranhdm.Tools.SessionManager;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.Variables;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements closeDrawer {

    /**
     * checkSelectedTab gives exactly one of these the _selected drawable and the other three their
     * plain one.
     */
    ImageView homeT,shahidT,sarvT,ticketT;
    ImageView toggleNav;
    ConstraintLayout content;
    LinearLayout mLeftDrawer;
    public DrawerLayout drawerLayout;

    ActionBarDrawerToggle actionBarDrawerToggle;

    /**
     * Tab ids compared in checkSelectedTab and onBackPressed. The "Tab" intent extra is read as
     * one of these values, and a value outside 0 to 3 makes checkSelectedTab change neither the
     * fragment nor the icons.
     */
    public static final int HOME_TAB   = 0;
    public static final int SHAHID_TAB = 1;
    public static final int SARV_TAB   = 2;
    public static final int TICKET_TAB   = 3;

    int selectedTab = HOME_TAB;

    /**
     * Back presses on the home tab within the current window. The timer started by the first press
     * sets it back to 0.
     */
    int backPressCount = 0;

    Activity context;

    /**
     * Filled from "appUrl" in AppDetailTask before the update button can call updateApp, which
     * hands it to DownloadTask.
     */
    String updateUrl = "";

    /**
     * Progress dialog built once in onCreate. updateApp shows it, DownloadTask writes progress
     * into it, and it is dismissed when the download ends.
     */
    Dialog updateDialog;

    Target adsTarget;


    /**
     * Closes the end drawer only when it is open, so a call while it is closed does nothing.
     */
    @Override
    public void closeDrawer() {
        if(drawerLayout.isDrawerOpen(Gravity.END))
            drawerLayout.closeDrawer(Gravity.END);
    }

    /**
     * An open drawer is only closed. On any other tab, Back returns to home. On home, the first
     * press shows a toast and starts a 2.5 s timer, and a second press before the timer ends
     * exits. Example: presses at 0 s and 1 s make the count 1 and then 2, so the app exits.
     * Presses at 0 s and 3 s find the count reset at 2.5 s, so the second press only shows the
     * toast again.
     */
    @Override
    public void onBackPressed() {
        if(!drawerLayout.isDrawerOpen(Gravity.END)) {
            if (selectedTab == HOME_TAB) {
                backPressCount++;
                if (backPressCount < 2) {
                    MyToast.createText(this, "\u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c \u062f\u06a9\u0645\u0647 \u0628\u0627\u0632\u06af\u0634\u062a \u0631\u0627 \u0645\u062c\u062f\u062f\u0627 \u0641\u0634\u0627\u0631 \u062f\u0647\u06cc\u062f.", Toast.LENGTH_SHORT);

                    // a second press within this window exits the app
                    new CountDownTimer(2500, 100) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            backPressCount = 0;
                        }
                    }.start();

                } else {
                    super.onBackPressed();
                    finish();
                }
            } else {
                selectedTab = HOME_TAB;
                checkSelectedTab();
                getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, new HomeFragment(), null).commitAllowingStateLoss();
            }
        }else
            drawerLayout.closeDrawer(Gravity.END);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = this;

        // getIntExtra defaults to -1, so a missing extra keeps HOME_TAB. Any non-negative value is
        // accepted as it is.
        if(getIntent().getIntExtra("Tab",-1) > -1) {
            selectedTab = getIntent().getExtras().getInt("Tab");
        }

        homeT   = findViewById(R.id.home);
        shahidT = findViewById(R.id.shahid);
        sarvT   = findViewById(R.id.sarvClub);
        ticketT = findViewById(R.id.ticket);

        content = findViewById(R.id.content);
        mLeftDrawer = findViewById(R.id.drawerLeft);
        toggleNav = findViewById(R.id.toggleNavi);
        drawerLayout = findViewById(R.id.drawerLayout);
        // A transparent scrim keeps the content under the drawer from being dimmed while it
        // slides.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        content = findViewById(R.id.content);

        // The download dialog is prepared ahead of time so updateApp only has to show it.
        // ChangeFont is applied to the dialog's whole decor view.
        updateDialog = new Dialog(context);
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateDialog.setContentView(R.layout.dialog_download_app);
        ChangeFont.setFont(context,updateDialog.getWindow().getDecorView(), "sans.ttf");


        // Both string arguments are only the accessibility descriptions the toggle needs. It acts
        // here purely as a drawer listener.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // shift the main content along with the drawer
                float moveFactor = (drawerView.getWidth() * slideOffset);
                content.setTranslationX(-moveFactor);
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // A new NavigationFragment replaces the old one each time the drawer finishes
                // opening, so the drawer content is rebuilt on every open.
                getSupportFragmentManager().beginTransaction().replace(R.id.navigationDrawerLeftContent, new NavigationFragment(), null).commitAllowingStateLoss();
            }
        };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        toggleNav.setVisibility(View.VISIBLE);
        toggleNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!drawerLayout.isDrawerOpen(Gravity.END))
                    drawerLayout.openDrawer(Gravity.END);
            }
        });

        // Must run after the four tab views are found, because it sets their images, and it places
        // the first fragment in mainFrame.
        checkSelectedTab();
        getSupportFragmentManager().beginTransaction().replace(R.id.navigationDrawerLeftContent, new NavigationFragment(), null).commitAllowingStateLoss();

        homeT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = HOME_TAB;
                checkSelectedTab();
            }
        });

        shahidT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = SHAHID_TAB;
                checkSelectedTab();
            }
        });

        sarvT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = SARV_TAB;
                checkSelectedTab();
            }
        });

        ticketT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = TICKET_TAB;
                checkSelectedTab();
            }
        });

        // The reply is handled in AppDetailTask.onPostExecute on the main thread, after the tab
        // bar and drawer are already working.
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getAppDetail");
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        new AppDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,connectToNet);
    }

    /**
     * Each call commits a new fragment instance, so tapping the tab already shown reloads it.
     * commitAllowingStateLoss lets the commit go through even after the activity's state has been
     * saved.
     */
    private void checkSelectedTab(){

        if(selectedTab == HOME_TAB){
            getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, new HomeFragment(), null).commitAllowingStateLoss();
            homeT.setImageResource(R.drawable.ic_home_selected);
            sarvT.setImageResource(R.drawable.ic_sarv);
            shahidT.setImageResource(R.drawable.ic_shahid);
            ticketT.setImageResource(R.drawable.ic_ticket);
        }else if(selectedTab == SARV_TAB){
            getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, new SarvClubFragment(), null).commitAllowingStateLoss();
            homeT.setImageResource(R.drawable.ic_home);
            sarvT.setImageResource(R.drawable.ic_sarv_selected);
            shahidT.setImageResource(R.drawable.ic_shahid);
            ticketT.setImageResource(R.drawable.ic_ticket);

        }else if(selectedTab == SHAHID_TAB){
            getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, new ShahidFragment(), null).commitAllowingStateLoss();
            homeT.setImageResource(R.drawable.ic_home);
            sarvT.setImageResource(R.drawable.ic_sarv);
            shahidT.setImageResource(R.drawable.ic_shahid_selected);
            ticketT.setImageResource(R.drawable.ic_ticket);
        }else if(selectedTab == TICKET_TAB){
            getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, new TicketFragment(), null).commitAllowingStateLoss();
            homeT.setImageResource(R.drawable.ic_home);
            sarvT.setImageResource(R.drawable.ic_sarv);
            shahidT.setImageResource(R.drawable.ic_shahid);
            ticketT.setImageResource(R.drawable.ic_ticket_selected);
        }
    }


    /**
     * Turns paragraph tags into line breaks and then renders the HTML to plain text. Example:
     * "<p>A</p><p>B</p>" becomes "A<br>B<br>" and then "A", a newline, "B", a newline. A null
     * input throws in replace, which the catch turns into "-".
     */
    public String stripHtml(String html) {
        String result = "";
        try{
            html = html.replace("<p>","").replace("</p>","<br>");
            // From API 24 the flagged overload is used; below that only the one-argument form
            // exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result =  String.valueOf(Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY));
            } else
                result = String.valueOf(Html.fromHtml(html));

        }catch (Exception e){
            result = "-";
            Log.e("s", " "+e);
        }

        return result;
    }

    /**
     * Gets the app details on a pool thread and, back on the main thread, chooses between the
     * forced-update dialog and the ad dialog.
     */
    class AppDetailTask extends AsyncTask<ConnectToNet , Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... cn) {
            ConnectToNet connectToNet = cn[0];
            return connectToNet.getResult();
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);

            try {
                Log.e("t",result);
                // The outer catch only logs when the reply is not JSON. A missing key among those
                // read below throws inside the inner try and is printed, and no dialog appears.
                JSONObject jsonObject = new JSONObject(result);

                try {

                    // this build is version 7; anything newer is a forced update
                    if (jsonObject.getInt("minVersion")>7){

                        updateUrl = jsonObject.getString("appUrl");

                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_update);
                        ChangeFont.setFont(context, dialog.getWindow().getDecorView(), "sans.ttf");

                        // With cancel disabled and the cancel button calling finish, this dialog
                        // leaves only two choices: update or leave the screen.
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);

                        ((TextView) dialog.findViewById(R.id.message)).setText("\u0628\u0631\u0627\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f \u0631\u0627 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0645\u0627\u06cc\u06cc\u062f.");

                        dialog.findViewById(R.id.updateDesc).setVisibility(View.VISIBLE);
                        ((TextView) dialog.findViewById(R.id.updateDesc)).setMovementMethod(LinkMovementMethod.getInstance());

                        ((TextView) dialog.findViewById(R.id.updateDesc)).setText(stripHtml(jsonObject.getString("debug")));
                        ((TextView) dialog.findViewById(R.id.versionName)).setText("\u0646\u0633\u062e\u0647  "+jsonObject.getString("versionName"));
                        ((TextView) dialog.findViewById(R.id.versionDate)).setText(jsonObject.getString("versionDate"));

                        ((Button)dialog.findViewById(R.id.ok)).setText("\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc");
                        ((Button)dialog.findViewById(R.id.cancel)).setText("\u062e\u0631\u0648\u062c");

                        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // With the storage permission granted, the download starts at
                                // once. Otherwise this handler only asks for both storage
                                // permissions with request code 1 and does not start the download.
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    updateApp();
                                } else {
                                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                                }
                            }
                        });

                        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });

                        dialog.show();

                    }else{

                        // An empty value or "0" means no ad. getString throws when the key is
                        // absent, and the inner catch takes that case.
                        if(!jsonObject.getString("adsPicUrl").isEmpty() && !jsonObject.getString("adsPicUrl").equals("0")){
                            String adsUrl = jsonObject.getString("adsPicUrl");
                            final Dialog adsDialog = new Dialog(context);
                            adsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            adsDialog.setContentView(R.layout.dialog_ads);

                            // Paths without a scheme are treated as relative to the server.
                            // Example: "img/a.jpg" becomes Variables.serverAddress followed by
                            // "img/a.jpg".
                            if(!adsUrl.startsWith("http://") && !adsUrl.startsWith("https://")){
                                adsUrl = Variables.serverAddress+""+adsUrl;
                            }

                            // The ad dialog appears only after the bitmap loads. A failed load
                            // shows nothing. Picasso holds a target only weakly, so the field keeps
                            // it until then.
                            Picasso.with(context).load(adsUrl).into(adsTarget = new Target() {

                                @Override
                                public void onBitmapLoaded (final Bitmap bitmap, Picasso.LoadedFrom from){
                                    ((ImageView)adsDialog.findViewById(R.id.adsPic)).setImageBitmap(bitmap);
                                    adsDialog.show();
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }
                            });

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                Log.e("ReadMahfelJSONFeedTask", "error:" + e);
            }
        }
    }

    /**
     * Shows the progress dialog at full width, starts the download of updateUrl, and makes
     * cancelling the dialog cancel the task with interruption, which doInBackground notices at its
     * next chunk.
     */
    void updateApp(){
        ShowLog.show("i","update");
        updateDialog.show();
        updateDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        final DownloadTask downloadTask = new DownloadTask(context);
        // execute uses AsyncTask's default serial executor, not the thread pool the other tasks
        // here use.
        downloadTask.execute(updateUrl);
        updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true);
            }
        });
    }

    /**
     * Asks the system to open the APK with the package-archive MIME type. The start goes through
     * the application context, so FLAG_ACTIVITY_NEW_TASK is needed, and the read grant lets the
     * installer open a content URI.
     */
    void installAPK(File file){
        if (file.exists()) {
            ShowLog.show("i", uriFromFile(getApplicationContext(), file).toString());
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uriFromFile(getApplicationContext(), file), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                getApplicationContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Log.e("TAG", "Error in opening the file!");
            }
        } else {
            Toast.makeText(getApplicationContext(), "installing", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when the archive parses, declares this app's package name and has a
     * signature array equal to the installed one. Any lookup exception counts as a mismatch, and
     * DownloadTask then falls back to the web page instead of installing.
     */
    private boolean matchesInstalledSignature(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName))
                return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element and in order, using Signature.equals on
            // the certificate bytes.
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    Uri uriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "com.drariren.iranhdm.provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * A null result means the download completed or was cancelled. A non-null string carries the
     * error text. A partial wake lock is taken in onPreExecute and released in onPostExecute, or
     * in onCancelled when the download is cancelled.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * Used for the power service in onPreExecute and for toasts in onPostExecute.
         */
        private Context context;
        private PowerManager.WakeLock mWakeLock;

        private DownloadTask(Context context) {
            this.context = context;
            ShowLog.show("i","download");
        }

        @Override
        protected String doInBackground(String... voids) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(voids[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();


                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                File file = new File(Variables.getAppPath());
                if (!file.exists())
                    file.mkdirs();

                output = new FileOutputStream(Variables.getAppPath() + "iranhdm.apk");

                // Progress example: fileLength 2,000,000 and total 500,000 publish 25. Keeping
                // total as a long keeps total * 100 from overflowing an int on large files.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Cancellation is checked once per chunk. Once cancelled, AsyncTask calls
                // onCancelled instead of onPostExecute, so the null returned here does not trigger
                // an install.
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // The exception text becomes the result, and any non-null result makes
                // onPostExecute show the server error toast. The finally block still closes the
                // streams and the connection.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            // Null is the success value that onPostExecute checks before looking for the file.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // acquire() has no timeout, so the CPU stays awake until the release in
                // onPostExecute or onCancelled.
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                mWakeLock.acquire();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Each update sets the bar to determinate with a maximum of 100 and writes the same
            // value as a percent label.
            super.onProgressUpdate(progress);
            ((ProgressBar) updateDialog.findViewById(R.id.updatePr)).setIndeterminate(false);
            ((ProgressBar) updateDialog.findViewById(R.id.updatePr)).setMax(100);
            ((ProgressBar) updateDialog.findViewById(R.id.updatePr)).setProgress(progress[0]);
            ((TextView) updateDialog.findViewById(R.id.percent)).setText(progress[0] + "%");
        }

        @Override
        protected void onCancelled(String result) {
            // After cancellation onPostExecute is not called, so this is the only place the lock
            // is released on that path.
            mWakeLock.release();
        }

        @Override
        protected void onPostExecute(String result) {
            // The lock is released and the dialog dismissed before the result is checked, so both
            // happen on success and on failure.
            mWakeLock.release();
            updateDialog.dismiss();
            if (result != null) {
                Toast.makeText(context, R.string.serverError, Toast.LENGTH_LONG).show();
            } else {
                File directory = null;
                try {
                    directory = new File(Variables.getAppPath() + "iranhdm.apk");
                } catch (Exception e) {
                }

                // The file is installed only when it exists and passes the package and signature
                // check; otherwise the toast and the browser page below are shown.
                if (directory != null && directory.exists() && matchesInstalledSignature(directory)) {
                    ShowLog.show("i","install1");
                    installAPK(directory);
                } else {
                    // fall back to downloading from the website
                    Toast.makeText(context, R.string.downloadError, Toast.LENGTH_LONG).show();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/app")));
                }
            }
        }
    }

}
