/*
 * Shows one picture post whose id arrives as the "id" intent extra, and lets the user rate it,
 * favourite it, report it, or, as the post's owner or an admin, edit, delete or change its status.
 * onCreate builds the views and starts PostContentTask. That task's reply sets isAdmin, builds the
 * report and rate dialogs, fills the views and attaches the owner's delete and edit handlers.
 * Every server action is a ConnectToNet given a method name and ordered parameters, run on the
 * thread pool, with its JSON reply handled in a matching inner task on the UI thread. The fields
 * id, isAdmin, selectedRate, reportMode and changeMode carry state between the click handlers, the
 * request builders and those tasks.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drariren.iranhdm.Classes.Post;
import com.drariren.iranhdm.Tools.Animations;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.Coding;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.ImageCaching;
import com.drariren.iranhdm.Tools.MyToast;
import com.drariren.iranhdm.Tools.SessionManager;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.Variables;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPicViewActivity extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous listeners and inner tasks can build Intents, dialogs
     * and toasts without qualifying the outer instance.
     */
    Activity context;

    /**
     * dialog is the rating dialog, replaced by a new instance after each accepted rating;
     * reportDialog holds either the report layout or the change-post layout, chosen by isAdmin.
     */
    Dialog dialog, reportDialog;
    ImageView angry, sad, poker, happy, laughing;

    /**
     * 0 means no rating has been picked or is awaiting a reply; 1 to 5 map to the angry, sad,
     * poker, happy and laughing faces and are sent as the third ratePost parameter.
     */
    int selectedRate = 0;
    /**
     * Post id from the intent; every request from this screen sends it as its post parameter.
     */
    String id = "";
    TextView content;
    TextView date;
    TextView name, subject, rateT;
    ImageView avatar, rateB, faveB, reportB,navi, poster;
    ConstraintLayout ratingParent;
    /**
     * Set to 1, 2 or 3 by whichever of the three dialog buttons was tapped, just before the
     * request builder that reads it; reportMode feeds reportPost and changeMode feeds
     * changePostStatus.
     */
    int reportMode = 0, changeMode = 0;

    /**
     * Stays false until PostContentTask copies it from the server reply; it picks the report
     * dialog layout and where the three buttons send their choice.
     */
    boolean isAdmin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because findViewById returns null until it is
        // inflated.
        setContentView(R.layout.activity_post_pic_view);
        context = this;
        initViews();
        // Posting to the view defers this until after a layout pass, when ratingParent's measured
        // height is known; measured any earlier it would be 0.
        ratingParent.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The scroll view gets 4dp on three sides and a bottom padding of the rating
                    // area's height plus 10 raw pixels, so its last content can move clear of that
                    // area; on a 2x screen the sides come to 8px each.
                    findViewById(R.id.scroll).setPadding(
                            Variables.getDpValue(context, 4),
                            Variables.getDpValue(context, 4),
                            Variables.getDpValue(context, 4),
                            ratingParent.getMeasuredHeight() + 10
                    );
                } catch (Exception ex) {
                }
            }
        });
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
        id = getIntent().getStringExtra("id");
        // Parameters go in order: the account id from getAccountId(true), then the post id.
        ConnectToNet co = new ConnectToNet();
        co.setMethod("getPostContent");
        co.setParametrs(SessionManager.getAccountId(true));
        co.setParametrs(id);
        // The thread pool executor lets this run alongside the screen's other tasks instead of
        // queueing behind them on the serial default.
        new PostContentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,co);

    }

    /**
     * Must run after isAdmin is known, so it is called from PostContentTask's reply; calling it
     * also rebinds reportB to show the dialog just built.
     */
    void initReportDialog() {
        reportDialog = new Dialog(context);
        reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!isAdmin) {
            reportDialog.setContentView(R.layout.dialog_report);
        } else {
            reportDialog.setContentView(R.layout.dialog_change_post);
        }
        ChangeFont.setFont(context, reportDialog.getWindow().getDecorView(), "sans.ttf");
        reportB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportDialog.show();
            }
        });

        // Both dialog layouts are expected to define report1, report2 and report3; a missing id
        // gives null here and the listener call below fails.
        Button b1 = reportDialog.findViewById(R.id.report1);
        Button b2 = reportDialog.findViewById(R.id.report2);
        Button b3 = reportDialog.findViewById(R.id.report3);
        // The mode field is written before the call because changePostStatus and checkSelectReport
        // read it, not a parameter; e.g. tapping the first button as a non-admin sends reportMode
        // 1.
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdmin) {
                    changeMode = 1;
                    changePostStatus();
                } else {
                    reportMode = 1;
                    checkSelectReport();
                }
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdmin) {
                    changeMode = 2;
                    changePostStatus();
                } else {
                    reportMode = 2;
                    checkSelectReport();
                }
            }
        });

        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdmin) {
                    changeMode = 3;
                    changePostStatus();
                } else {
                    reportMode = 3;
                    checkSelectReport();
                }
            }
        });
    }

    /**
     * Builds a new rating dialog, so the faces start from the layout's own icons and animations.
     * Clearing selectedRate here reopens the faces to taps; it runs once after the post loads and
     * again after each accepted rating.
     */
    void initRateDialog() {
        selectedRate = 0;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate);
        angry = dialog.findViewById(R.id.angryFace);
        sad = dialog.findViewById(R.id.sadFace);
        poker = dialog.findViewById(R.id.pokerFace);
        happy = dialog.findViewById(R.id.happyFace);
        laughing = dialog.findViewById(R.id.laughingFace);
        angry.setOnClickListener(rate);
        sad.setOnClickListener(rate);
        poker.setOnClickListener(rate);
        happy.setOnClickListener(rate);
        laughing.setOnClickListener(rate);
        // The listener is replaced on every rebuild so that rateB always shows the newest dialog
        // instance rather than a dismissed one.
        rateB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
        reportB = findViewById(R.id.reportB);
    }

    /**
     * Only the first tap counts while selectedRate is 0. After a tap the value stays set until
     * RateTask's reply, which rebuilds the dialog on a non-zero result and clears the value on a
     * failure, so taps while a rating is on its way are ignored.
     */
    View.OnClickListener rate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A non-zero value means a rating is already pending, so the tap does nothing beyond
            // the log call below.
            if (selectedRate != 0) {

            } else {
                // Each face id maps to its rating value and returns right after sending it; an id
                // not listed falls through to the log call.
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
     * Picks the face for an average rate by lower bounds: e.g. 1.9 gives angry, 2.0 sad, 3.7
     * poker, 4.99 happy and 5.0 laughing. Anything under 2, including 0 or a negative, shows the
     * angry face.
     */
    void setRateIcon(double rate) {
        if (rate < 2.0)
            rateB.setImageResource(R.drawable.ic_angry_face_g);
        else if (rate < 3.0)
            rateB.setImageResource(R.drawable.ic_sad_face_g);
        else if (rate < 4.0)
            rateB.setImageResource(R.drawable.ic_poker_face_g);
        else if (rate < 5.0)
            rateB.setImageResource(R.drawable.ic_happy_face_g);
        else
            rateB.setImageResource(R.drawable.ic_laughing_face_g);
    }

    /**
     * Looks up the views that the later setup steps use; rateB and reportB must be found here
     * before initRateDialog and initReportDialog attach listeners to them.
     */
    void initViews() {
        avatar = findViewById(R.id.avatar);
        name = findViewById(R.id.name);
        date = findViewById(R.id.date);
        ratingParent = findViewById(R.id.ratingParent);
        subject = findViewById(R.id.subName);
        content = findViewById(R.id.content);
        poster = findViewById(R.id.poster);
        rateB = findViewById(R.id.rateB);
        rateT = findViewById(R.id.rateT);
        faveB = findViewById(R.id.addToFav);
        reportB = findViewById(R.id.reportB);
        navi = findViewById(R.id.toggleNavi);
        navi.setVisibility(View.INVISIBLE);
        faveB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button before the request stops repeated taps from sending more
                // addToFav calls while FavTask is pending; FavTask makes it clickable again.
                faveB.setClickable(false);
                ConnectToNet co = new ConnectToNet();
                // The addToFav parameters are the account id, the literal "0" and the post id.
                co.setMethod("addToFav");
                co.setParametrs(SessionManager.getAccountId(true));
                co.setParametrs("0");
                co.setParametrs(id);
                new FavTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,co);
            }
        });
    }

    class PostContentTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            // Blocking network call on a worker thread; the raw reply string goes to onPostExecute
            // on the UI thread.
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // A JSONException from parsing or from anything below ends setup at that point, so
                // views and listeners after the failing step stay unset.
                final JSONObject j = new JSONObject(s);
                final Post p = new Post(j);
                // isAdmin is assigned before initReportDialog, which uses it to choose the dialog
                // layout.
                isAdmin = p.isAdmin;
                initReportDialog();
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, ViewProfileActivity.class);
                        i.putExtra("id", p.accId);
                        context.startActivity(i);
                    }
                });

                name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, ViewProfileActivity.class);
                        i.putExtra("id", p.accId);
                        context.startActivity(i);
                    }
                });
                // An avFeId of "0" means no avatar file, and a bundled image is shown depending on
                // whether p.mf equals 1.
                if (!p.avFeId.equals("0")) {
                    // A cached avatar loads from the local file. Otherwise the size-2 thumbnail of
                    // serverAddress plus p.avatar is shown and cached under avFeId, so the next
                    // visit reads the file.
                    if (ImageCaching.isCached(p.avFeId)) {
                        Picasso.with(context)
                                .load(ImageCaching.getImageFile(p.avFeId))
                                .placeholder(R.drawable.ic_boy)
                                .into(avatar);
                    } else {
                        Picasso.with(context)
                                .load(ImageCaching.getThumb(Variables.serverAddress + p.avatar,2))
                                .placeholder(R.drawable.def_back)
                                .into(avatar);

                        new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.serverAddress + p.avatar,2), p.avFeId);
                    }
                } else {
                    if (p.mf == 1)
                        avatar.setImageResource(R.drawable.ic_boy);
                    else
                    avatar.setImageResource(R.drawable.ic_girl);
                }

                name.setText(p.name);
                date.setText(p.date);
                subject.setText(p.title);
                content.setText(p.content);
                // Only switches to the filled icon; a false value leaves whatever icon the layout
                // set.
                if (p.fav) {
                    faveB.setImageResource(R.drawable.ic_fav_button_e);
                }
                // Opens the zoom screen with the picture path, its feId and download set to false.
                poster.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, PicZoomViewActivity.class);
                        i.putExtra("pic", p.pic);
                        i.putExtra("feId", p.feId);
                        i.putExtra("download",false);
                        context.startActivity(i);
                    }
                });
                // The same cache-or-fetch logic as the avatar, using feId and a size-3 thumbnail;
                // an feId of "0" shows the default background.
                if (!p.feId.equals("0")) {
                    if (ImageCaching.isCached(p.feId)) {
                        Picasso.with(context)
                                .load(ImageCaching.getImageFile(p.feId))
                                .placeholder(R.drawable.def_back)
                                .into(poster);
                    } else {
                        Picasso.with(context)
                                .load(ImageCaching.getThumb(Variables.serverAddress + p.pic, 3))
                                .placeholder(R.drawable.def_back)
                                .into(poster);

                        new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.serverAddress + p.pic, 3), p.feId);
                    }
                } else {
                    Picasso.with(context).load(R.drawable.def_back).into(poster);
                }
                // Runs after the reply so that rateB's listener opens a dialog whose faces start
                // unselected.
                initRateDialog();
                if (p.rated) {
                    setRateIcon(p.rate);
                    // Whole rates are shown without decimals, e.g. 4.0 gives "4"; others get one
                    // decimal, e.g. 3.5 gives "3.5". String.format uses the default locale's
                    // digits and separator.
                    rateT.setText(p.rate % 1 > 0 ? String.format("%.1f", p.rate) : "" + (int) p.rate);
                }
                if (p.reported) {
                    reportB.setImageResource(R.drawable.ic_report_button_a);
                }

                // The owner is found by comparing the post's accId with getAccountId(false); the
                // owner sees delete and edit with their dividers, and the report entry is hidden.
                if (p.accId.equals(SessionManager.getAccountId(false))) {
                    findViewById(R.id.deleteP).setVisibility(View.VISIBLE);
                    findViewById(R.id.editP).setVisibility(View.VISIBLE);
                    findViewById(R.id.reportP).setVisibility(View.GONE);
                    findViewById(R.id.view1).setVisibility(View.VISIBLE);
                    findViewById(R.id.view2).setVisibility(View.VISIBLE);
                    findViewById(R.id.view3).setVisibility(View.GONE);
                }

                // Asks for confirmation first; only the positive button sends deletePost with the
                // account id and post id, and DeleteTask closes the screen on success.
                findViewById(R.id.deleteP).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("آیا مایل به حذف مطلب هستید ؟");
                        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ConnectToNet co = new ConnectToNet();
                                co.setMethod("deletePost");
                                co.setParametrs(SessionManager.getAccountId(true));
                                co.setParametrs(id);
                                new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,co);
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });

                // Opens a dialog filled with the current text; the dialog closes as soon as update
                // is tapped, and EditTask reports the outcome.
                findViewById(R.id.editP).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog d = new Dialog(context);
                        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        d.setContentView(R.layout.dialog_edit_post);
                        ChangeFont.setFont(context, d.getWindow().getDecorView(), "sans.ttf");

                        ((EditText) d.findViewById(R.id.content)).setText(p.content);

                        Button cancel = d.findViewById(R.id.cancel);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                            }
                        });
                        Button update = d.findViewById(R.id.update);
                        update.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ConnectToNet co = new ConnectToNet();
                                co.setMethod("editPost");
                                co.setParametrs(SessionManager.getAccountId(true));
                                co.setParametrs(id);
                                // The edited text is passed through Coding.getCoded before being
                                // sent as the third editPost parameter.
                                co.setParametrs(Coding.getCoded(((EditText) d.findViewById(R.id.content)).getText().toString()));
                                new EditTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,co);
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

    /**
     * Sends the rating first, then marks the chosen face with its _p icon, greys the other four
     * with _g icons, clears any running animations and scales the chosen face to 1.2. selectedRate
     * stays non-zero, which blocks more taps until RateTask answers.
     */
    void checkSelectRate() {
        ConnectToNet co = new ConnectToNet();
        co.setMethod("ratePost");
        co.setParametrs(SessionManager.getAccountId(true));
        co.setParametrs(id);
        co.setParametrs("" + selectedRate);
        new RateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,co);
        switch (selectedRate) {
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
     * Handles the addToFav reply, where a boolean result decides which icon and click state the
     * button ends in.
     */
    class FavTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject j = new JSONObject(s);
                if (j.getBoolean("result")) {
                    MyToast.createText(context, context.getResources().getString(R.string.favOk), Toast.LENGTH_SHORT);
                    faveB.setImageResource(R.drawable.ic_fav_button_e);
                    // A new click listener is attached on success, which makes the view clickable
                    // again; a false result (removed) makes it clickable itself.
                    faveB.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            faveB.setClickable(false);
                            ConnectToNet co = new ConnectToNet();
                            co.setMethod("addToFav");
                            co.setParametrs(SessionManager.getAccountId(true));
                            co.setParametrs("0");
                            co.setParametrs(id);
                            new FavTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,co);
                        }
                    });
                } else {
                    // A false result shows the empty icon and restores clickability on the
                    // existing listener.
                    faveB.setImageResource(R.drawable.ic_fav_button);
                    faveB.setClickable(true);
                }
            } catch (JSONException e) {
                ShowLog.show("RateError", e.toString());
                // Even after a bad reply the button is re-enabled so the user can try again.
                faveB.setClickable(true);
            }
        }
    }

    /**
     * The reply's result is "0" on failure; anything else is the post's new average rate.
     */
    class RateTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject j = new JSONObject(s);
                if (!j.getString("result").equals("0")) {
                    MyToast.createText(context, context.getResources().getString(R.string.reteAdded), Toast.LENGTH_SHORT);
                    // e.g. a result of "3.5" shows the poker face and "3.5", while "4" shows the
                    // happy face and "4" through getInt.
                    setRateIcon(j.getDouble("result"));
                    rateT.setText(j.getDouble("result") %1 > 0 ? String.format("%.1f",j.getDouble("result")) : "" + j.getInt("result"));
                    // Dismissing and then rebuilding leaves the next dialog unhighlighted and
                    // clears selectedRate, so another rating can be picked.
                    dialog.dismiss();
                    initRateDialog();
                } else {
                    MyToast.createText(context, context.getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
                    // Clearing the value on failure lets the user tap a face again; the dialog
                    // stays open with the last face still highlighted.
                    selectedRate = 0;
                }
            } catch (JSONException e) {
                ShowLog.show("RateError", e.toString());
                selectedRate = 0;
            }
        }
    }


    /**
     * Sends reportPost with the account id, post id and reportMode, and closes the dialog without
     * waiting for the reply.
     */
    void checkSelectReport() {
        ConnectToNet co = new ConnectToNet();
        co.setMethod("reportPost");
        co.setParametrs(SessionManager.getAccountId(true));
        co.setParametrs(id);
        co.setParametrs("" + reportMode);
        new ReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,co);
        reportDialog.dismiss();
    }

    class ReportTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject j = new JSONObject(s);
                // "-1" is tested first because it is also not "0" and would otherwise count as a
                // success; "0" means a server error, and any other value marks the post as
                // reported.
                if (j.getString("result").equals("-1")) {
                    MyToast.createText(context, context.getResources().getString(R.string.reportError), Toast.LENGTH_SHORT);
                } else if (!j.getString("result").equals("0")) {
                    MyToast.createText(context, context.getResources().getString(R.string.sendReportOk), Toast.LENGTH_SHORT);
                    reportB.setImageResource(R.drawable.ic_report_button_a);
                } else {
                    MyToast.createText(context, context.getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
                }
            } catch (JSONException e) {
                ShowLog.show("RateError", e.toString());
            }
        }
    }

    /**
     * Used for admins: the method is set with a false flag and each parameter, including the
     * account id from getAccountId(false), goes through Coding.encryptString, unlike the other
     * requests here.
     */
    void changePostStatus() {
        ShowLog.show("S", SessionManager.getAccountId(false));
        ConnectToNet co = new ConnectToNet();
        co.setMethod("changePostStatus", false);
        co.setParametrs(Coding.encryptString(SessionManager.getAccountId(false)));
        co.setParametrs(Coding.encryptString(id));
        co.setParametrs(Coding.encryptString("" + changeMode));
        new ChangePostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,co);
        reportDialog.dismiss();
    }

    class ChangePostTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject j = new JSONObject(s);
                // On success the screen closes instead of reloading the post.
                if (j.getBoolean("result")) {
                    MyToast.createText(context, context.getResources().getString(R.string.requestOk), Toast.LENGTH_SHORT);
                    finish();
                } else {
                    MyToast.createText(context, context.getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
                }
            } catch (JSONException e) {
                ShowLog.show("RateError", e.toString());
            }
        }
    }

    class DeleteTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject j = new JSONObject(s);
                // A true result closes the screen, since the post it shows has been removed.
                if (j.getBoolean("result")) {
                    MyToast.createText(context, context.getString(R.string.deleteOk), Toast.LENGTH_SHORT);
                    finish();
                } else {
                    MyToast.createText(context, context.getString(R.string.serverError), Toast.LENGTH_SHORT);
                }
            } catch (JSONException e) {
                ShowLog.show("PostVideoPlayerError", e.toString());
            }
        }
    }


    class EditTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject j = new JSONObject(s);
                // On success the screen closes rather than showing the new text; reopening it
                // loads the edited post.
                if (j.getBoolean("result")) {
                    MyToast.createText(context, context.getString(R.string.editOk), Toast.LENGTH_SHORT);
                    finish();
                } else {
                    MyToast.createText(context, context.getString(R.string.serverError), Toast.LENGTH_SHORT);
                }
            } catch (JSONException e) {
                ShowLog.show("PostVideoPlayerError", e.toString());
            }
        }
    }
}
