/*
 * Shows one post with its video, author, text and rating, and lets the viewer favourite, rate or
 * report it, or delete, edit or change its status. onCreate wires the views, then runs
 * PostContentTask, whose result fills the screen, sets the video source and builds the report and
 * rate dialogs. When the VideoView finishes preparing, its MediaPlayer is stored in player, and
 * playVideo, changeSeekbar and the seekbar touch listener all drive playback through that shared
 * field. Each user action builds a ConnectToNet request and runs an AsyncTask on the thread pool,
 * whose onPostExecute reads a JSON "result" and updates the screen or finishes the activity.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.drariren.iranhdm.Classes.Post;
import com.drariren.iranhdm.Tools.Animations;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.Coding;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.ImageCaching;
import com.drariren.iranhdm.Tools.MetadataManager;
import com.drariren.iranhdm.Tools.MyToast;
import com.drariren.iranhdm.Tools.ScreenManager;
import com.drariren.iranhdm.Tools.SessionManager;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.Variables;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nested AsyncTasks are inner classes, so their onPostExecute code reads and writes this
 * activity's fields (player, isAdmin, selectedRate, the dialogs) directly on the main thread.
 */
public class PostVideoPlayerActivity extends AppCompatActivity {

    ImageView avatar;
    TextView name;
    TextView date;
    TextView subject;
    TextView content;

    ImageView poster;
    ImageView playB;

    ConstraintLayout ratingParent;
    LinearLayout playerParent;
    TextView curentTime;
    TextView totalTime;
    SeekBar timeSeekbar;

    ImageView rateB;
    TextView rateT;

    ImageView angry;
    ImageView sad;
    ImageView poker;
    ImageView happy;
    ImageView laughing;

    /**
     * Rating chosen in the current rate dialog: 0 means none yet, and 1 to 5 map to the angry,
     * sad, poker, happy and laughing faces in that order.
     */
    int selectedRate=0;

    ImageView navi, search;

    ImageView faveB, reportB;

    VideoView video;
    /**
     * Post id taken from the "id" intent extra; every request in this screen sends it to identify
     * the post.
     */
    String id="";

    /**
     * Stays null until the VideoView's prepared callback runs, so playback methods only work after
     * the video has loaded.
     */
    MediaPlayer player=null;
    // Set when onPause pauses playback, so onStart resumes only a video that was playing.
    boolean wasPlaying=false;

    Activity context;
    ProgressBar pr;

    /**
     * Last option tapped in the report dialog: reportMode for normal users, changeMode for admins;
     * each is 1, 2 or 3 and is sent as text to the server.
     */
    int reportMode=0,changeMode=0;

    /**
     * reportDialog holds either the report layout or the admin status layout; dialog is the rate
     * dialog and is rebuilt after each accepted rating.
     */
    Dialog reportDialog, dialog;

    /**
     * Copied from the loaded post before initReportDialog runs, so it decides which layout the
     * report dialog gets.
     */
    boolean isAdmin=false;


    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (player != null) {
                // Resumes only when onPause did the pausing; the flag is cleared first, and
                // because the player is not playing, playVideo takes its start branch.
                if (wasPlaying && !player.isPlaying()) {
                    wasPlaying = false;
                    playVideo();
                }
            }
        }catch (Exception ex){

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Exceptions from the player are swallowed here, so a failed pause leaves wasPlaying
            // unchanged.
            if (player != null) {
                if (player.isPlaying()) {
                    wasPlaying = true;
                    player.pause();
                }
            }
        }catch (Exception ex){

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_video_player);

        context=this;

        // Must run before anything below, since the listeners and the prepared callback use the
        // view fields it assigns.
        initViews();
        // Posting defers the padding until after layout; before that the measured height of
        // ratingParent would still be 0.
        ratingParent.post(new Runnable() {
            @Override
            public void run() {

                try {
                    // keep the scroll content clear of the rating bar at the bottom
                    findViewById(R.id.scroll).setPadding(Variables.getDpValue(context, 4), Variables.getDpValue(context, 4),
                            Variables.getDpValue(context, 4), ratingParent.getMeasuredHeight()+10);
                } catch (Exception ex) {
                }
            }
        });
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");

        id=getIntent().getStringExtra("id");

        // The prepared callback fires only after setVideoURI is called in PostContentTask, so
        // these controls stay hidden until the post content and the video have both loaded.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {

                try {
                    totalTime.setText(MetadataManager.getDurationFormated(mp.getDuration(), "mm:ss"));
                    curentTime.setText(MetadataManager.getDurationFormated(0, "mm:ss"));
                    // Seekbar units are milliseconds, matching getCurrentPosition and seekTo, so
                    // progress can be passed to the player unchanged.
                    timeSeekbar.setMax(mp.getDuration());

                    video.post(new Runnable() {
                        @Override
                        public void run() {

                            // Width is the screen width and height keeps the video's aspect ratio;
                            // for example, a 1080 px screen and a 1280x720 video give
                            // 1080*720/1280 = 607 px. Multiplying before dividing keeps the
                            // integer result from truncating to 0.
                            RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(ScreenManager.getScreenWith(context),
                                    ScreenManager.getScreenWith(context)*mp.getVideoHeight()/mp.getVideoWidth());
                            // Converts 50 dp to pixels; at a density of 2.0 this is 100 px.
                            params.bottomMargin= (int) (50*getResources().getDisplayMetrics().density);
                            video.setLayoutParams(params);
                        }
                    });
                }catch (Exception ex){
                    ShowLog.show("w", ex.toString());
                }

                playerParent.setVisibility(View.VISIBLE);
                pr.setVisibility(View.GONE);
                findViewById(R.id.blackPage).setVisibility(View.GONE);
                // Storing the player here is what enables playVideo, onStart and onPause, which
                // all check or use this field.
                player=mp;
                playB.setVisibility(View.VISIBLE);
                poster.setVisibility(View.VISIBLE);
                timeSeekbar.setOnTouchListener(listener);

                // A tap anywhere on the player area toggles between play and pause.
                playerParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playVideo();
                    }
                });
            }
        });

        // Request sends the account id and the post id; the reply is parsed by
        // PostContentTask.onPostExecute.
        ConnectToNet pv=new ConnectToNet();
        pv.setMethod("getPostContent", true);
        pv.setParametrs(SessionManager.getAccountId(true));
        pv.setParametrs(id);
        new PostContentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pv);

    }

    class PostContentTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... params) {
            // Runs off the main thread; the raw reply string is handed to onPostExecute on the
            // main thread.
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // If the reply is not valid JSON, the JSONException is only logged, and the screen
                // keeps its empty views with the progress bar still shown.
                JSONObject jsonObject = new JSONObject(s);
                final Post p = new Post(jsonObject);

                // isAdmin must be set before initReportDialog, which picks its layout from this
                // flag.
                isAdmin=p.isAdmin;
                initReportDialog();

                // Gives the video a square screen-width box until the prepared callback replaces
                // it with the real aspect ratio.
                video.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(ScreenManager.getScreenWith(context), ScreenManager.getScreenWith(context));
                        params.bottomMargin= (int) (50*getResources().getDisplayMetrics().density);
                        video.setLayoutParams(params);
                    }
                });

                // The post's video path is appended to the server address; setting the URI starts
                // preparation, which leads to the prepared callback in onCreate.
                video.setVideoURI(Uri.parse(Variables.serverAddress + p.video));
                // Resets the icon to play at the end; the seekbar loop then stops on its own
                // because isPlaying returns false.
                video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playB.setImageResource(R.drawable.play_b);
                    }
                });
                // An avFeId of "0" means the author has no stored avatar, so a boy or girl
                // placeholder is chosen from mf (1 gives the boy icon, anything else the girl
                // icon).
                if (!p.avFeId.equals("0")) {
                    if (ImageCaching.isCached(p.avFeId)) {
                        Picasso.with(context).load(ImageCaching.getImageFile(p.avFeId)).placeholder(R.drawable.ic_boy).into(avatar);
                    } else {
                        // On a cache miss the thumbnail is loaded from the network and also cached
                        // under avFeId, so the next visit takes the cached branch.
                        Picasso.with(context).load(ImageCaching.getThumb(Variables.serverAddress + p.avatar, 2)).placeholder(R.drawable.def_back).into(avatar);
                        ImageCaching imageCaching = new ImageCaching();
                        imageCaching.cacheImage(ImageCaching.getThumb(Variables.serverAddress + p.avatar, 2), p.avFeId);
                    }
                } else {
                    if(p.mf==1) {
                        avatar.setImageResource(R.drawable.ic_boy);
                    }else {
                        avatar.setImageResource(R.drawable.ic_girl);
                    }
                }
                // Both the avatar and the name open the author's profile, passing the post's
                // account id.
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ViewProfileActivity.class);
                        intent.putExtra("id", p.accId);
                        context.startActivity(intent);
                    }
                });
                name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ViewProfileActivity.class);
                        intent.putExtra("id", p.accId);
                        context.startActivity(intent);
                    }
                });

                name.setText(p.name);
                date.setText(p.date);
                subject.setText(p.title);
                content.setText(p.content);

                // Same cache-or-download logic as the avatar, keyed by feId; "0" means no picture,
                // so the default background is shown.
                if (!p.feId.equals("0")) {
                    if (ImageCaching.isCached(p.feId)) {
                        Picasso.with(context).load(ImageCaching.getImageFile(p.feId)).placeholder(R.drawable.def_back).into(poster);
                    } else {
                        Picasso.with(context).load(ImageCaching.getThumb(Variables.serverAddress + p.pic, 3)).placeholder(R.drawable.def_back).into(poster);
                        ImageCaching imageCaching = new ImageCaching();
                        imageCaching.cacheImage(ImageCaching.getThumb(Variables.serverAddress + p.pic, 3), p.feId);
                    }
                } else {
                    Picasso.with(context).load(R.drawable.def_back).into(poster);
                }

                // Built after the post loads, so the rate button does nothing until the content
                // request succeeds.
                initRateDialog();

                if (p.rated) {
                    setRateIcon(p.rate);
                    // A whole rate prints without decimals and a fractional one with one decimal:
                    // 4.0 shows "4" and 3.5 shows "3.5".
                    rateT.setText(p.rate % 1 > 0 ? String.format("%.1f", p.rate) : "" +(int) p.rate);
                }

                if (p.fav) {
                    faveB.setImageResource(R.drawable.ic_fav_button_e);
                }
                // the owner of the post may delete or edit it instead of reporting it
                if (p.accId.equals(SessionManager.getAccountId(false))) {
                    // For the owner, delete and edit replace report; view1 to view3 follow the
                    // same visibility as the three buttons beside them.
                    findViewById(R.id.deleteP).setVisibility(View.VISIBLE);
                    findViewById(R.id.editP).setVisibility(View.VISIBLE);
                    findViewById(R.id.reportP).setVisibility(View.GONE);

                    findViewById(R.id.view1).setVisibility(View.VISIBLE);
                    findViewById(R.id.view2).setVisibility(View.VISIBLE);
                    findViewById(R.id.view3).setVisibility(View.GONE);
                }

                // The delete and edit listeners are attached for every viewer, but the buttons are
                // only visible to the owner.
                findViewById(R.id.deleteP).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder b = new AlertDialog.Builder(context);
                        b.setMessage("آیا مایل به حذف مطلب هستید ؟");
                        b.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        b.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the account id and post id; DeleteTask closes the screen
                                // on success.
                                ConnectToNet d = new ConnectToNet();
                                d.setMethod("deletePost", false);
                                d.setParametrs(SessionManager.getAccountId(true));
                                d.setParametrs(id);
                                new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, d);
                                dialog.dismiss();
                            }
                        });
                        b.show();

                    }
                });

                findViewById(R.id.editP).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The edit dialog starts filled with the current post text from the loaded
                        // Post.
                        final Dialog d=new Dialog(context);
                        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        d.setContentView(R.layout.dialog_edit_post);
                        ChangeFont.setFont(context, d.getWindow().getDecorView(), "sans.ttf");
                        ((EditText)d.findViewById(R.id.content)).setText(p.content);

                        d.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                            }
                        });
                        d.findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ConnectToNet connect=new ConnectToNet();
                                connect.setMethod("editPost", false);
                                connect.setParametrs(SessionManager.getAccountId(true));
                                connect.setParametrs(id);
                                // Edited text is passed through Coding.getCoded before sending,
                                // after the account id and post id; EditTask closes the screen on
                                // success.
                                connect.setParametrs(Coding.getCoded(((EditText)d.findViewById(R.id.content)).getText().toString()));
                                new EditTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connect);
                                d.dismiss();
                            }
                        });

                        d.show();
                    }
                });

            } catch (JSONException e) {
                ShowLog.show("PostVideoPlayerError", e.toString());
            }
        }
    }

    // admins get a dialog to change the post status, other users a report dialog
    void initReportDialog(){
        // Rebuilt each time a post loads, with the layout chosen by isAdmin.
        reportDialog=new Dialog(context);
        reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(!isAdmin) {
            reportDialog.setContentView(R.layout.dialog_report);
        }else {
            reportDialog.setContentView(R.layout.dialog_change_post);
        }
        ChangeFont.setFont(context, reportDialog.getWindow().getDecorView(), "sans.ttf");

        reportB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportDialog.show();
            }
        });

        // The three option ids exist in both layouts; for admins a tap sends changeMode 1 to 3 to
        // changePostStatus, and for others it sends reportMode 1 to 3 to checkSelectReport.
        reportDialog.findViewById(R.id.report1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isAdmin){
                    changeMode=1;
                    changePostStatus();
                    return;
                }
                reportMode=1;
                checkSelectReport();
            }
        });
        reportDialog.findViewById(R.id.report2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isAdmin){
                    changeMode=2;
                    changePostStatus();
                    return;
                }
                reportMode=2;
                checkSelectReport();
            }
        });
        reportDialog.findViewById(R.id.report3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isAdmin){
                    changeMode=3;
                    changePostStatus();
                    return;
                }
                reportMode=3;
                checkSelectReport();
            }
        });
    }

    /**
     * Builds a fresh rate dialog; RateTask calls it again after each accepted rating, so the faces
     * return to their default icons.
     */
    void initRateDialog(){

        // Resetting to 0 reopens the guard in the rate listener, so the next face tap is sent
        // again.
        selectedRate=0;

        dialog=new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate);

        angry= dialog.findViewById(R.id.angryFace);
        sad= dialog.findViewById(R.id.sadFace);
        poker= dialog.findViewById(R.id.pokerFace);
        happy= dialog.findViewById(R.id.happyFace);
        laughing= dialog.findViewById(R.id.laughingFace);

        // All five faces share one listener, which tells them apart by view id.
        angry.setOnClickListener(rate);
        sad.setOnClickListener(rate);
        poker.setOnClickListener(rate);
        happy.setOnClickListener(rate);
        laughing.setOnClickListener(rate);

        rateB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        reportB= findViewById(R.id.reportB);
    }

    /**
     * Maps an average rate to a face by whole-number bands: below 2 angry, below 3 sad, below 4
     * poker, below 5 happy, 5 and above laughing; for example, 3.5 shows the poker face.
     */
    void setRateIcon(double n){
        if(n<2){
            rateB.setImageResource(R.drawable.ic_angry_face_g);
        }else if(n<3){
            rateB.setImageResource(R.drawable.ic_sad_face_g);
        }else if(n<4){
            rateB.setImageResource(R.drawable.ic_poker_face_g);
        }else if(n<5){
            rateB.setImageResource(R.drawable.ic_happy_face_g);
        }else {
            rateB.setImageResource(R.drawable.ic_laughing_face_g);
        }
    }

    /**
     * Looks up every view the activity uses and wires the favourite button; the navigation and
     * search icons are kept invisible on this screen.
     */
    void initViews() {
        video = findViewById(R.id.postVideo);
        ratingParent= findViewById(R.id.ratingParent);

        avatar= findViewById(R.id.avatar);
        name= findViewById(R.id.name);
        date= findViewById(R.id.date);
        subject= findViewById(R.id.subName);
        content= findViewById(R.id.content);

        poster= findViewById(R.id.poster);
        playB= findViewById(R.id.playIcon);

        playerParent= findViewById(R.id.playerParent);
        curentTime= findViewById(R.id.curentTime);
        totalTime= findViewById(R.id.totalTime);
        timeSeekbar= findViewById(R.id.timeSeekbar);

        rateB= findViewById(R.id.rateB);
        rateT= findViewById(R.id.rateT);

        faveB= findViewById(R.id.addToFav);
        reportB= findViewById(R.id.reportB);

        navi= findViewById(R.id.toggleNavi);
        search= findViewById(R.id.search);

        search.setVisibility(View.INVISIBLE);
        navi.setVisibility(View.INVISIBLE);

        // Sends the account id, the literal "0" and the post id; FavTask updates the icon from the
        // reply.
        faveB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectToNet c=new ConnectToNet();
                c.setMethod("addToFav", false);
                c.setParametrs(SessionManager.getAccountId(true));
                c.setParametrs("0");
                c.setParametrs(id);
                new FavTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
            }
        });

        pr= findViewById(R.id.progress_bar);
    }

    /**
     * A true "result" shows a confirmation toast and the filled heart; false shows the empty
     * heart; malformed JSON is only logged.
     */
    class FavTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject=new JSONObject(s);
                if(jsonObject.getBoolean("result")){
                    MyToast.createText(context, context.getResources().getString(R.string.favOk), Toast.LENGTH_SHORT);
                    faveB.setImageResource(R.drawable.ic_fav_button_e);
                }else {
                    faveB.setImageResource(R.drawable.ic_fav_button);
                }
            } catch (JSONException e) {
                ShowLog.show("RateError", e.toString());
            }
        }
    }

    /**
     * Toggles playback: if playing, it pauses and shows the play icon; otherwise it starts the
     * seekbar updates, hides the poster and shows the pause icon. Any exception, including one
     * from a null player, is swallowed.
     */
    void playVideo(){
       try {
           if (player.isPlaying()) {
               playB.setImageResource(R.drawable.play_b);
               player.pause();
           } else {
               // The update loop is started before player.start, but its first check runs 100 ms
               // later, by which time the player is playing.
               changeSeekbar();
               video.setVisibility(View.VISIBLE);
               poster.setVisibility(View.GONE);
               playB.setImageResource(R.drawable.pause_b);
               player.start();
           }
       }catch (Exception ex){

       }
    }

    // updates the seekbar and current time every 100 ms while playing
    void changeSeekbar(){

        // Uses the main looper so the posted code can touch views.
        Handler h=new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each run reschedules itself only while playing, so pausing, completion or an
                    // exception ends the loop; restarting playback must call this again.
                    if (player.isPlaying()) {
                        timeSeekbar.setProgress(player.getCurrentPosition());
                        curentTime.setText(MetadataManager.getDurationFormated(player.getCurrentPosition(), "mm:ss"));
                        changeSeekbar();
                    }
                }catch (Exception ex){

                }
            }
        },100);
    }

    // pauses while the seekbar is dragged and seeks and resumes on release
    View.OnTouchListener listener=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_DOWN pauses playback, and ACTION_UP seeks to the seekbar's progress, restarts
            // the update loop and resumes; other actions such as ACTION_MOVE are ignored here.
            if (event.getAction() == MotionEvent.ACTION_UP) {

                player.seekTo(timeSeekbar.getProgress());
                changeSeekbar();
                video.setVisibility(View.VISIBLE);
                poster.setVisibility(View.GONE);
                playB.setImageResource(R.drawable.pause_b);
                player.start();

            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                playB.setImageResource(R.drawable.play_b);
                player.pause();
            }
            // Returning false lets the SeekBar handle the touch itself, so dragging still moves
            // the progress read on release.
            return false;
        }
    };

    /**
     * Sends the account id, the post id and reportMode as text, then closes the dialog without
     * waiting for the reply.
     */
    void checkSelectReport(){
        ConnectToNet rep=new ConnectToNet();
        rep.setMethod("reportPost", false);
        rep.setParametrs(SessionManager.getAccountId(true));
        rep.setParametrs(id);
        rep.setParametrs(reportMode+"");
        new ReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rep);
        reportDialog.dismiss();
    }

    /**
     * Shows one toast based on the string "result" returned for the report; JSON errors are only
     * logged.
     */
    class ReportTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject=new JSONObject(s);
                // "-1" (already reported) shows reportError, "0" serverError, and any other string
                // is treated as a successful report.
                if(jsonObject.getString("result").equals("-1")){
                    MyToast.createText(context, context.getResources().getString(R.string.reportError), Toast.LENGTH_SHORT);
                }else if(!jsonObject.getString("result").equals("0")){
                    MyToast.createText(context, context.getResources().getString(R.string.sendReportOk), Toast.LENGTH_SHORT);
                }else {
                    MyToast.createText(context, context.getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
                }
            } catch (JSONException e) {
                ShowLog.show("RateError", e.toString());
            }
        }
    }

    /**
     * Only the first face tap in a dialog is sent, because selectedRate is then non-zero; later
     * taps, and taps on any other view, only log until initRateDialog resets it.
     */
    View.OnClickListener rate=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(selectedRate==0) {
                switch (v.getId()) {
                    case R.id.angryFace:
                        selectedRate = 1;
                        checkSelectRate();
                        return;
                    case R.id.sadFace:
                        selectedRate = 2;
                        checkSelectRate();
                        return;
                    case R.id.pokerFace:
                        selectedRate = 3;
                        checkSelectRate();
                        return;
                    case R.id.happyFace:
                        selectedRate = 4;
                        checkSelectRate();
                        return;
                    case R.id.laughingFace:
                        selectedRate = 5;
                        checkSelectRate();
                        return;
                }
            }
            ShowLog.show("tag", "ssssss");
        }
    };

    /**
     * Sends the chosen rate, then highlights the chosen face with its "_p" icon, shows the others
     * with "_g" icons and scales the chosen one to 1.2, all before the server replies.
     */
    void checkSelectRate(){
        ConnectToNet rate=new ConnectToNet();
        rate.setMethod("ratePost", false);
        rate.setParametrs(SessionManager.getAccountId(true));
        rate.setParametrs(id);
        rate.setParametrs(selectedRate+"");
        new RateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rate);

        // Each case clears animations on all five faces first, so only the newly chosen face stays
        // enlarged.
        switch (selectedRate){
            case 1:
                angry.setImageResource(R.drawable.ic_angry_face_p);
                sad.setImageResource(R.drawable.ic_sad_face_g);
                poker.setImageResource(R.drawable.ic_poker_face_g);
                happy.setImageResource(R.drawable.ic_happy_face_g);
                laughing.setImageResource(R.drawable.ic_laughing_face_g);

                angry.clearAnimation();
                sad.clearAnimation();
                poker.clearAnimation();
                happy.clearAnimation();
                laughing.clearAnimation();

                Animations.scaleView(angry, 1.2f);
                break;
            case 2:
                angry.setImageResource(R.drawable.ic_angry_face_g);
                sad.setImageResource(R.drawable.ic_sad_face_p);
                poker.setImageResource(R.drawable.ic_poker_face_g);
                happy.setImageResource(R.drawable.ic_happy_face_g);
                laughing.setImageResource(R.drawable.ic_laughing_face_g);

                angry.clearAnimation();
                sad.clearAnimation();
                poker.clearAnimation();
                happy.clearAnimation();
                laughing.clearAnimation();

                Animations.scaleView(sad, 1.2f);
                break;
            case 3:
                angry.setImageResource(R.drawable.ic_angry_face_g);
                sad.setImageResource(R.drawable.ic_sad_face_g);
                poker.setImageResource(R.drawable.ic_poker_face_p);
                happy.setImageResource(R.drawable.ic_happy_face_g);
                laughing.setImageResource(R.drawable.ic_laughing_face_g);

                angry.clearAnimation();
                sad.clearAnimation();
                poker.clearAnimation();
                happy.clearAnimation();
                laughing.clearAnimation();

                Animations.scaleView(poker, 1.2f);
                break;
            case 4:
                angry.setImageResource(R.drawable.ic_angry_face_g);
                sad.setImageResource(R.drawable.ic_sad_face_g);
                poker.setImageResource(R.drawable.ic_poker_face_g);
                happy.setImageResource(R.drawable.ic_happy_face_p);
                laughing.setImageResource(R.drawable.ic_laughing_face_g);

                angry.clearAnimation();
                sad.clearAnimation();
                poker.clearAnimation();
                happy.clearAnimation();
                laughing.clearAnimation();

                Animations.scaleView(happy, 1.2f);
                break;
            case 5:
                angry.setImageResource(R.drawable.ic_angry_face_g);
                sad.setImageResource(R.drawable.ic_sad_face_g);
                poker.setImageResource(R.drawable.ic_poker_face_g);
                happy.setImageResource(R.drawable.ic_happy_face_g);
                laughing.setImageResource(R.drawable.ic_laughing_face_p);

                angry.clearAnimation();
                sad.clearAnimation();
                poker.clearAnimation();
                happy.clearAnimation();
                laughing.clearAnimation();

                Animations.scaleView(laughing, 1.2f);
                break;
        }
    }

    /**
     * The server replies with "0" on failure; any other value is read as the post's new average
     * rate.
     */
    class RateTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject=new JSONObject(s);
                if(!jsonObject.getString("result").equals("0")){
                    MyToast.createText(context, context.getResources().getString(R.string.reteAdded), Toast.LENGTH_SHORT);
                    // The new average updates the rate button face and its text, using the same
                    // whole-or-one-decimal format as the initial display; for example, 4 shows "4"
                    // and 3.7 shows "3.7".
                    setRateIcon(jsonObject.getDouble("result"));
                    rateT.setText(jsonObject.getDouble("result")%1>0?String.format("%.1f", jsonObject.getDouble("result")):""+jsonObject.getInt("result"));
                    dialog.dismiss();
                    // Rebuilding the dialog resets the face icons and selectedRate, which lets the
                    // user rate again.
                    initRateDialog();
                }else {
                    MyToast.createText(context, context.getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
                }
            } catch (JSONException e) {
                ShowLog.show("RateError", e.toString());
            }
        }
    }

    /**
     * On a true "result" the post is gone, so the toast is shown and the activity finishes;
     * otherwise only an error toast is shown.
     */
    class DeleteTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.getBoolean("result")) {
                    MyToast.createText(context, getString(R.string.deleteOk), Toast.LENGTH_SHORT);
                    finish();
                } else {
                    MyToast.createText(context, getString(R.string.serverError), Toast.LENGTH_SHORT);
                }
            } catch (JSONException e) {
                ShowLog.show("PostVideoPlayerError", e.toString());
            }
        }
    }

    /**
     * On a true "result" the activity finishes after the toast; the screen does not reload the
     * edited text.
     */
    class EditTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.getBoolean("result")) {
                    MyToast.createText(context, getString(R.string.editOk), Toast.LENGTH_SHORT);
                    finish();
                } else {
                    MyToast.createText(context, getString(R.string.serverError), Toast.LENGTH_SHORT);
                }
            } catch (JSONException e) {
                ShowLog.show("PostVideoPlayerError", e.toString());
            }
        }
    }

    /**
     * Unlike the other requests, each parameter here goes through Coding.encryptString, and the
     * account id is taken with getAccountId(false).
     */
    void changePostStatus(){
        ConnectToNet c=new ConnectToNet();
        c.setMethod("changePostStatus", false);
        c.setParametrs(Coding.encryptString(SessionManager.getAccountId(false)));
        c.setParametrs(Coding.encryptString(id));
        c.setParametrs(Coding.encryptString(changeMode+""));

        new ChangePostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
        // The dialog closes right away; ChangePostTask reports the outcome later.
        reportDialog.dismiss();
    }

    /**
     * On a true "result" the activity finishes after the toast; otherwise it stays open with an
     * error toast, and JSON errors are only logged.
     */
    class ChangePostTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject=new JSONObject(s);
                if(jsonObject.getBoolean("result")){
                    MyToast.createText(context, context.getResources().getString(R.string.requestOk), Toast.LENGTH_SHORT);
                    finish();
                }else {
                    MyToast.createText(context, context.getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);

                }
            } catch (JSONException e) {
                ShowLog.show("RateError", e.toString());
            }
        }
    }
}
