// Stand-in for the device: starts the server stand-in, runs the app in Robolectric's Android host
// from its launcher activity, keeps the main looper running so the app goes on by itself, prints
// each screen that shows with its texts, and takes commands on standard input:
//   type <view id> <text> | click <view id> [n: the nth shown] | back (closes a dialog first) | show | quit
//   | allow (the device's permission dialog) | pick <file> (the device's picker answers the screen's last request for a picture or video)
package com.drariren.iranhdm.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drariren.iranhdm.IntroActivity;
import com.drariren.iranhdm.Tools.Variables;
import com.drariren.iranhdm.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private String shown = "";
    private Intent outside;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer();
        int port = server.start(Integer.parseInt(System.getProperty("iranhdm.port", "8765")));
        Variables.serverAddress = "http://127.0.0.1:" + port + "/";
        Variables.defApi = Variables.serverAddress + "api";
        System.out.println("server stand-in on " + Variables.serverAddress + "; commands: type <id> <text> | click <id> [n] | back | show | allow | pick <file> | quit");
        stack.add(Robolectric.buildActivity(IntroActivity.class).setup());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String lastToast = null;
        while (true) {
            // Unlike a device, the main looper runs only here: each round runs what falls due in
            // the next 50 ms of its clock, so posted delays play out in 50 ms steps between reads
            // of standard input.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            follow();
            if (stack.isEmpty()) break;
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) System.out.println("toast: " + (lastToast = toast));
            print(false);
            if (in.ready() && !command(in.readLine())) break;
        }
        server.stop();
    }

    /** Starts what the top activity started, and drops finished activities. */
    private void follow() {
        Activity top = stack.get(stack.size() - 1).get();
        Intent next = shadowOf(top).getNextStartedActivity();
        // Only an intent naming its activity starts a screen here. A device would also resolve an
        // implicit intent to a matching activity, but this host reports such an intent as opening
        // outside the app.
        if (next != null && next.getComponent() != null) {
            stack.get(stack.size() - 1).pause();
            stack.add(Robolectric.buildActivity(activityClass(next), next).setup());
        } else if (next != null) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()))
                System.out.println("asks for " + String.join(", ", shadowOf(top).getLastRequestedPermission().requestedPermissions) + ", answer with: allow");
            else {
                outside = next;
                System.out.println("opens outside the app: " + next.getAction() + " " + (next.getType() == null ? next.getData() : next.getType() + ", answer with: pick <file>"));
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                stack.remove(i).pause().stop().destroy();
                if (i == stack.size() && !stack.isEmpty()) stack.get(stack.size() - 1).resume();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean command(String line) throws Exception {
        if (line == null || line.trim().equals("quit")) return false;
        Activity top = stack.get(stack.size() - 1).get();
        String[] words = line.trim().split(" ", 3);
        Dialog dialog = shownDialog(top);
        View root = dialog != null ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
        int id = words.length > 1 ? top.getResources().getIdentifier(words[1], "id", top.getPackageName()) : 0;
        View view = id == 0 ? null : root.findViewById(id);
        if (view == null && id != 0) view = top.findViewById(id);
        switch (words[0]) {
            case "type":
                if (view instanceof EditText) ((EditText) view).setText(words.length > 2 ? words[2] : "");
                break;
            case "click":
                // As a tap: the nth shown view with the id (the first by default), or the clickable
                // view that holds it.
                if (words.length > 2) view = nth(root, id, Integer.parseInt(words[2].trim()), new int[1]);
                while (view != null && !view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                if (view != null) view.performClick();
                break;
            case "back":
                if (dialog != null) dialog.onBackPressed();
                else top.onBackPressed();
                break;
            case "pick":
                if (outside == null || words.length < 2) break;
                File file = new File(line.trim().substring(5).trim());
                if (String.valueOf(outside.getType()).startsWith("video")) decoded(top, file);
                // The answer carries a file uri of the given path, where a device picker usually
                // hands back a content uri.
                shadowOf(top).receiveResult(outside, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                outside = null;
                break;
            case "allow":
                // The device's permission dialog, where the user allows what the screen asked for.
                ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
                if (asked == null) break;
                shadowOf(top.getApplication()).grantPermissions(asked.requestedPermissions);
                // A new int array is all zeros, the value of PackageManager.PERMISSION_GRANTED, so
                // every asked permission comes back granted; unlike the device dialog, nothing
                // here can deny one.
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
                break;
            case "show":
                print(true);
                break;
            default:
                System.out.println("unknown command: " + line);
        }
        if ((words[0].equals("type") || words[0].equals("click")) && view == null) System.out.println("no view " + words[1]);
        return true;
    }

    private static View nth(View view, int id, int n, int[] seen) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == id && ++seen[0] == n) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = nth(((ViewGroup) view).getChildAt(i), id, n, seen);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Stand-in of the device's video decoder, which Robolectric lacks: a plain first frame and the
     * duration from the file's mvhd box (version 0), for the copy that CreatePostActivity reads.
     */
    private static void decoded(Activity top, File video) throws Exception {
        File read = new File(top.getCacheDir(), "video.mp4");
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(read.getPath()), 1, frame);
        byte[] bytes = Files.readAllBytes(video.toPath());
        int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("mvhd") + 4;
        ByteBuffer box = ByteBuffer.wrap(bytes);
        // Only a version-0 mvhd is read. at points at its version byte, with the timescale at
        // at+12 and the duration at at+16, so 600 and 3000 give 5000 ms. With no mvhd the duration
        // is 0, where a device decoder reads any version.
        long millis = at > 3 ? 1000L * box.getInt(at + 16) / box.getInt(at + 12) : 0;
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(top, Uri.fromFile(read)), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
    }

    private void print(boolean always) {
        Activity top = stack.get(stack.size() - 1).get();
        StringBuilder texts = new StringBuilder();
        collect(top.getWindow().getDecorView(), texts);
        Dialog dialog = shownDialog(top);
        if (dialog != null) {
            texts.append("\n  dialog:");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        String screen = top.getClass().getSimpleName() + texts;
        if (always || !screen.equals(shown)) System.out.println("screen: " + (shown = screen));
    }

    /** The dialog the activity shows last, if it still shows. */
    private static Dialog shownDialog(Activity top) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        android.content.Context owner = dialog.getContext();
        while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity))
            owner = ((android.content.ContextWrapper) owner).getBaseContext();
        return owner == top ? dialog : null;
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            texts.append("\n  ").append(name.isEmpty() ? "" : name + ": ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
