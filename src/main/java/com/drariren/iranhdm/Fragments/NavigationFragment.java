/*
 * Shows the app's navigation drawer and keeps its header and the saved profile current. Each
 * resume posts the stored account id to the login endpoint in the background, restyles the header
 * and menu titles with the bundled sans font, refills the header name and avatar, and makes the
 * header open profile editing. The reply is parsed on the main thread and written key by key into
 * the private "session" preferences. The header drawn in the same onResume therefore still shows
 * the values read before the reply arrived. Menu selections open the matching screens or sign out,
 * and every selection then asks the host activity, which must implement closeDrawer, to close the
 * drawer.
 */
package com.drariren.iranhdm.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drariren.iranhdm.AboutUsActivity;
import com.drariren.iranhdm.ArticlesActivity;
import com.drariren.iranhdm.ContactUsActivity;
import com.drariren.iranhdm.EditProfileActivity;
import com.drariren.iranhdm.EventsActivity;
import com.drariren.iranhdm.Interfaces.closeDrawer;
import com.drariren.iranhdm.LoginActivity;
import com.drariren.iranhdm.R;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.Coding;
import com.drariren.iranhdm.Tools.CustomTypefaceSpan;
import com.drariren.iranhdm.Tools.ImageCaching;
import com.drariren.iranhdm.Tools.ProgressHttpEntityWrapper;
import com.drariren.iranhdm.Tools.SessionManager;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.Variables;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class NavigationFragment extends Fragment {
    View rootView;
    NavigationView navigationView;
    /**
     * Host activity, cached in onActivityCreated; intents, fonts, Picasso and preferences all use
     * it, so nothing that reads it may run before that callback.
     */
    Activity context;
    LinearLayout header;
    TextView name;
    ImageView avatar;
    /**
     * Request built by the background task; it is kept on the fragment and replaced by a new one
     * on every resume.
     */
    HttpPost httpPost = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so rootView is already inflated; the item listener is attached
        // once here, while header contents are refilled on every onResume.
        super.onActivityCreated(savedInstanceState);
        context=getActivity();
        navigationView= rootView.findViewById(R.id.nav_view);
        setNavigationViewListener();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The session's account id is the only input to the profile refresh; the task goes to the
        // thread pool so it does not queue behind other AsyncTasks.
        String id = SessionManager.getAccountId(false);
        new SendMessageWithFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,id);
        // Fonts and header text are applied right after the task starts and before its reply can
        // arrive, because onPostExecute runs on the main thread only after onResume returns.
        changeFont();
        setData();
        setData();
        // Registered again on every resume; setOnClickListener replaces the previous listener
        // rather than adding another.
        header=(LinearLayout) navigationView.getHeaderView(0).findViewById(R.id.nav_header);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context, EditProfileActivity.class);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Joins name and family with one space, then either loads a thumbnail of the stored avatar
     * path from the server through Picasso or, when no avatar path is stored, shows the bundled
     * boy drawable.
     */
    void setData(){
        avatar=(ImageView) navigationView.getHeaderView(0).findViewById(R.id.nav_header_imageView);
        name=(TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_header_textView);
        name.setText(SessionManager.getName(false) + " " + SessionManager.getFamily(false));
        if (!SessionManager.getAvatar(false).equals("")){
            Picasso
                    .with(context)
                    .load(ImageCaching.getThumb(Variables.serverAddress + SessionManager.getAvatar(false), 2))
                    .into(avatar);
        }
        else {
            avatar.setImageResource(R.drawable.ic_boy);
        }
    }

    /**
     * Visits each top-level item and, one level down, each item of a non-empty submenu, retitling
     * every one with the sans font; deeper submenus are not visited.
     */
    void changeFont() {

        View headerView = navigationView.getHeaderView(0);
        ChangeFont.setFont(context, headerView, "sans.ttf");

        Menu m = navigationView.getMenu();
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);
            SubMenu s = mi.getSubMenu();
            if (s != null && s.size() > 0) {
                for (int j = 0; j < s.size(); j++) {
                    MenuItem subm = s.getItem(j);
                    applyFontToMenuItem(subm);
                }
            }
            applyFontToMenuItem(mi);
        }
    }

    private void applyFontToMenuItem(MenuItem mi) {
        // The typeface is loaded from assets/fonts again on every call, so once per menu item.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/" + "sans.ttf");
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        // The span covers the whole title, and the inclusive-inclusive flag lets text later
        // inserted at either end keep the font.
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    private void setNavigationViewListener() {
        // Returning true marks the tapped item as the selected one in the drawer.
        navigationView.setNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.aboutUs:
                    Intent about = new Intent(context, AboutUsActivity.class);
                    startActivity(about);
                    break;
                case R.id.contactUs:
                    Intent contact = new Intent(context, ContactUsActivity.class);
                    startActivity(contact);
                    break;
                case R.id.hdmCalendar:
                    Intent calendar = new Intent(context, EventsActivity.class);
                    startActivity(calendar);
                    break;
                case R.id.logOut:
                    // Sign-out clears the session first, then opens login and finishes the host
                    // activity, so back navigation does not return to it.
                    SessionManager.clearSession();
                    Intent goLogin = new Intent(context, LoginActivity.class);
                    startActivity(goLogin);
                    context.finish();
                    break;
                case R.id.newsArchive:
                    Intent articles = new Intent(context, ArticlesActivity.class);
                    startActivity(articles);
                    break;
            }
            // Runs for every item, including ids no case matches; the cast throws
            // ClassCastException if the host activity does not implement closeDrawer.
            closeDrawer drawer=(closeDrawer) context;
            drawer.closeDrawer();
            return true;
        });
    }
    /**
     * Sends the account id as the single "id" multipart field and returns the raw reply body;
     * onPostExecute turns a JSON object reply into saved profile fields.
     */
    private class SendMessageWithFileTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            StringBuilder builder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            httpPost = new HttpPost(Variables.defApi + "/login/");

            multipartEntityBuilder.addTextBody("id", params[0]);

            // Upload progress is reported to this callback but not acted on.
            ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
                @Override
                public void progress(float progress) {
                }
            };

            httpPost.setEntity(new ProgressHttpEntityWrapper(multipartEntityBuilder.build(), progressCallback));

            HttpResponse response;
            try {
                response = client.execute(httpPost);
                int responseStatus = response.getStatusLine().getStatusCode();
                ShowLog.show("status", responseStatus + "");
                if (responseStatus > -1) {
                    HttpEntity r_entity = response.getEntity();
                    InputStream contentStream = r_entity.getContent();
                    BufferedReader br = new BufferedReader(new InputStreamReader(contentStream));

                    String sResponse;
                    // readLine strips line breaks, so a multi-line body is joined into one string
                    // with no separators.
                    while ((sResponse = br.readLine()) != null) {
                        builder.append(sResponse);
                    }
                    contentStream.close();
                } else {
                    ShowLog.show("JSON", "Failed to download file");
                }
            } catch (Exception e) {
                ShowLog.show("JSON", "Failed to download file1    " + e);
            }

            // After an exception this returns whatever was read, possibly empty; onPostExecute
            // then fails to parse it and only logs.
            return builder.toString();
        }
        protected void onPostExecute(String feed) {
            try {
                JSONObject jo = new JSONObject(feed );
                // The response holds the account id and personal data, so only its presence is logged
                Log.e("Tag", "profile received");
                // Only a reply carrying "id" touches the session; each key is written with its own
                // edit and apply, and getString throws on the first missing key, so earlier keys
                // stay saved and later ones keep their old values.
                if (jo.has("id")){
                    SharedPreferences preferences = context.getSharedPreferences("session", context.MODE_PRIVATE);
                    // id, phone and presenter pass through Coding.getCoded before storage; every
                    // other field is stored as received.
                    preferences.edit().putString("id", Coding.getCoded(jo.getString("id"))).apply();
                    preferences.edit().putString("phone", Coding.getCoded(jo.getString("phone"))).apply();
                    preferences.edit().putString("presenter", Coding.getCoded(jo.getString("presenter"))).apply();
                    preferences.edit().putString("male", jo.getString("male")).apply();
                    preferences.edit().putString("nationalCode", jo.getString("nationalCode")).apply();
                    preferences.edit().putString("feId", jo.getString("feId")).apply();
                    preferences.edit().putString("name", jo.getString("name")).apply();
                    preferences.edit().putString("avatar", jo.getString("avatar")).apply();
                    preferences.edit().putString("family", jo.getString("family")).apply();
                    preferences.edit().putString("userName", jo.getString("userName")).apply();
                    preferences.edit().putString("slogan", jo.getString("slogan")).apply();
                    preferences.edit().putString("birthDate", jo.getString("birthDate")).apply();
                    preferences.edit().putString("cityCode", jo.getString("cityCode")).apply();
                }

            } catch (Exception e) {
                ShowLog.show("ReadMahfelJSONFeedTask",e+"");
            }
        }
    }
}
