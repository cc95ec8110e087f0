/*
 * Robolectric tests that drive the club screens as signed-in users: the club list, own and other
 * profiles, creating picture and video posts, the post viewers, the zoom screen and the admin
 * review list. Each test signs in as a user, starts an activity and waits on its views until the
 * server's replies have arrived. It then asserts on the views, on the started intents, on private
 * fields read by reflection, and on the server's own records. Some steps add request names to
 * `slow` or `failing` before acting, to check how a screen handles a late or lost reply. Server
 * calls are asynchronous, so most checks sit inside `waitFor` and are not asserted straight away.
 */
package com.drariren.iranhdm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.drariren.iranhdm.Classes.ContentCategory;
import com.drariren.iranhdm.Classes.Post;
import com.drariren.iranhdm.Fragments.SarvClubFragment;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.G;
import com.drariren.iranhdm.standin.StandInServer;
import com.github.angads25.filepicker.controller.DialogSelectionListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The club, profiles, new posts, posts, the zoom and management reports. */
public class ClubTest extends AppTestBase {

    /**
     * Returns the drawable resource id the ImageView's current image was created from, so tests
     * can tell which icon a button shows without comparing bitmaps.
     */
    private int drawn(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Starts a post or video viewer with the post id passed as the "id" extra, which these screens
     * read to pick the post to load.
     */
    private <T extends Activity> T open(Class<T> type, String postId) {
        return start(type, new Intent(intent(type)).putExtra("id", postId));
    }

    @Test
    public void clubListsUsersSubjectsAndPosts() throws Exception {
        // User "2" is a plain member here: later tests show the same user sees delete on post 1
        // and gets the empty admin report list.
        signIn("2");
        // The "Tab" extra of 2 opens the club fragment in the main frame; the next line waits
        // until it has replaced whatever fragment was there first.
        MainActivity main = start(MainActivity.class, new Intent(intent(MainActivity.class)).putExtra("Tab", 2));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainFrame) instanceof SarvClubFragment);
        Fragment club = main.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
        View root = club.getView();
        // Both lists are the fragment's live fields taken by reflection, so later waits see them
        // change as replies arrive without reading them again.
        List<ContentCategory> categories = field(club, "categories");
        List<Post> posts = field(club, "posts");
        // Four categories are expected, the first being the synthetic show-all entry with id "0",
        // which is selected, plus three best users in the horizontal list.
        waitFor(() -> categories.size() == 4 && count(root, R.id.bestRecycler) == 3);
        assertEquals("0", categories.get(0).id);
        assertTrue(categories.get(0).selected);
        assertEquals(main.getString(R.string.showAll), text(item(root, R.id.postCategoryRecycler, 0), R.id.name));
        assertEquals("مدیر", text(item(root, R.id.bestRecycler, 0), R.id.name));

        // A late reply for the filter left behind does not reach the list.
        slow.add("getAllPostList");
        root.findViewById(R.id.lastPosts).performClick();
        root.findViewById(R.id.favPosts).performClick();
        lateReply();
        assertTrue(posts.isEmpty());

        // Once the reply for the last-posts tab is let through, the list fills with two posts and
        // that tab takes the selected white background.
        root.findViewById(R.id.lastPosts).performClick();
        waitFor(() -> posts.size() == 2);
        assertEquals(R.drawable.radius_button_back_w, shadowOf(root.findViewById(R.id.lastPosts).getBackground()).getCreatedFromResId());
        // Category row 1 filters down to a single picture post. Opening it starts the picture
        // viewer, while the video post of row 2 starts the video player with its id "2".
        item(root, R.id.postCategoryRecycler, 1).findViewById(R.id.name).performClick();
        waitFor(() -> posts.size() == 1 && posts.get(0).type.equals("PIC"));
        item(root, R.id.postRecycler, 0).findViewById(R.id.cardView).performClick();
        assertEquals(PostPicViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        item(root, R.id.postCategoryRecycler, 2).findViewById(R.id.name).performClick();
        waitFor(() -> posts.size() == 1 && posts.get(0).type.equals("VIDEO"));
        item(root, R.id.postRecycler, 0).findViewById(R.id.cardView).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(PostVideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("2", video.getStringExtra("id"));

        // The favourites tab for user 2 gives an empty list, and this tab now carries the selected
        // background instead.
        root.findViewById(R.id.favPosts).performClick();
        waitFor(() -> posts.isEmpty());
        assertEquals(R.drawable.radius_button_back_w, shadowOf(root.findViewById(R.id.favPosts).getBackground()).getCreatedFromResId());

        // The third best user's avatar opens that user's profile, keyed by the id "3" in the
        // intent.
        item(root, R.id.bestRecycler, 2).findViewById(R.id.avatar).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("3", profile.getStringExtra("id"));
        root.findViewById(R.id.myPage).performClick();
        assertEquals(MyPageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A refresh whose subjects fail to come stops its spinner; the emptied subject row is redrawn.
        com.drariren.iranhdm.Tools.Variables.defApi = com.drariren.iranhdm.Tools.Variables.serverAddress + "none";
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called directly instead of simulating a pull gesture.
        android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener refresh = field(root.findViewById(R.id.refresh), "mListener");
        refresh.onRefresh();
        // Right after onRefresh, the category adapter has pending updates: the row has been
        // cleared and redrawn before any reply, and here no reply will ever fill it.
        assertTrue(((android.support.v7.widget.RecyclerView) root.findViewById(R.id.postCategoryRecycler)).hasPendingAdapterUpdates());
        settle();
        assertFalse(((android.support.v4.widget.SwipeRefreshLayout) root.findViewById(R.id.refresh)).isRefreshing());
    }

    @Test
    public void myPageAsksForTheProfileThenShowsPostsWithStatus() throws Exception {
        // A fresh number registered through getCode gives a new user id whose profile is not
        // complete yet. My page for that user offers only the complete-profile button, which opens
        // the editor.
        ConnectToNet net = new ConnectToNet();
        net.setMethod("getCode");
        net.setParametrs("09350000001");
        signIn(new JSONObject(net.getResult()).getString("id"));
        MyPageActivity empty = start(MyPageActivity.class, null);
        empty.findViewById(R.id.completeProB).performClick();
        assertEquals(EditProfileActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());

        signIn("3");
        MyPageActivity page = start(MyPageActivity.class, null);
        View root = page.getWindow().getDecorView();
        // User 3 owns two posts. Each row's name field shows the post's status label, so the two
        // rows are expected to differ.
        waitFor(() -> text(root, R.id.name).equals("علی رضایی") && count(root, R.id.postRecycler) == 2);
        assertEquals("2", text(root, R.id.postCount));
        // The first row carries the same label that the admin review list shows for its one
        // pending post.
        assertEquals("در انتطار تایید", text(item(root, R.id.postRecycler, 0), R.id.name));
        assertEquals("تایید شده", text(item(root, R.id.postRecycler, 1), R.id.name));
        page.findViewById(R.id.addPost).performClick();
        assertEquals(CreatePostActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        page.findViewById(R.id.imageProfile).performClick();
        assertEquals(EditProfileActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // A pull to refresh whose post list is lost stops its spinner.
        android.support.v4.widget.SwipeRefreshLayout pull = page.findViewById(R.id.refresh);
        failing.add("getPostList");
        // Setting the spinner on by hand makes the final assertion meaningful: it must be the
        // failed reply that turns it off again.
        pull.setRefreshing(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) field(pull, "mListener")).onRefresh();
        settle();
        assertFalse(pull.isRefreshing());

        // User 1 owns no posts, so the empty-state view is shown instead of the list.
        signIn("1");
        MyPageActivity none = start(MyPageActivity.class, null);
        waitFor(() -> none.findViewById(R.id.noPost).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anotherProfileShowsOnlyApprovedPosts() throws Exception {
        signIn("2");
        // The activity is built through a kept controller rather than start, so the test can later
        // pause and resume it.
        org.robolectric.android.controller.ActivityController<ViewProfileActivity> screen = org.robolectric.Robolectric.buildActivity(ViewProfileActivity.class, new Intent(intent(ViewProfileActivity.class)).putExtra("id", "3")).setup();
        View root = screen.get().getWindow().getDecorView();
        // The same user 3 shows a post count of 1 here, against 2 on their own page, because only
        // the approved post is counted for other viewers.
        waitFor(() -> text(root, R.id.name).equals("علی رضایی") && text(root, R.id.postCount).equals("1"));
        assertEquals("40", text(root, R.id.points));
        assertEquals("3", text(root, R.id.totalRank));
        assertEquals(1, count(root, R.id.postRecycler));
        // Left and come back to twice while the first list is on its way, it shows each post once.
        slow.add("getPostList");
        // Each pause and resume pair fires another load while the first one is held, so a list
        // that added every reply would end up with duplicate rows.
        screen.pause().resume();
        screen.pause().resume();
        lateReply();
        assertEquals(1, count(root, R.id.postRecycler));
    }

    @Test
    public void newPostWithACroppedPictureAndItsRules() throws Exception {
        signIn("2");
        CreatePostActivity post = start(CreatePostActivity.class, null);
        // The subject list is read by reflection. Until its three entries arrive, the attach and
        // send checks below would not reflect a loaded form.
        List<?> subjects = field(post, "subjects");
        waitFor(() -> subjects.size() == 3);
        // With no subject chosen, attach only shows the select-subject toast, and send is refused
        // with its own message.
        post.findViewById(R.id.attach).performClick();
        assertEquals(post.getString(R.string.selectSubject), toast());
        post.findViewById(R.id.sendButton).performClick();
        assertEquals("موضوع را مشخص کنید", toast());

        post.findViewById(R.id.subject).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        ListView rows = list.findViewById(R.id.list_view);
        // Row 2 is a subject whose limit is used up. Its limit marker is visible, and clicking it
        // shows limitEnd while leaving subjectId at 0, so nothing is selected.
        View full = rows.getAdapter().getView(2, null, rows);
        assertEquals(View.VISIBLE, full.findViewById(R.id.limit).getVisibility());
        full.performClick();
        assertEquals(post.getString(R.string.limitEnd), toast());
        assertEquals(0L, (long) (Long) field(post, "subjectId"));
        assertEquals(View.GONE, rows.getAdapter().getView(1, null, rows).findViewById(R.id.limit).getVisibility());
        // Row 1 has no limit marker. Row 0 is chosen, and the attach button then shows the label
        // for that subject's media type.
        rows.getAdapter().getView(0, null, rows).performClick();
        assertEquals("افزودن تصویر", ((Button) post.findViewById(R.id.attach)).getText().toString());

        // The first attach click only asks for write storage permission. Once both storage
        // permissions are granted, the second click opens the attach dialog.
        post.findViewById(R.id.attach).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(post).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(post.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        post.findViewById(R.id.attach).performClick();
        Dialog attach = ShadowDialog.getLatestDialog();
        // The file option stays hidden for this subject. It is shown for the video subject used in
        // the file size test.
        assertEquals(View.GONE, attach.findViewById(R.id.fileAttach).getVisibility());
        attach.findViewById(R.id.picAttach).performClick();
        Intent pick = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = new File(G.context.getCacheDir(), "pick.png");
        Files.copy(new File("stubs/server/files/slide1.png").toPath(), picture.toPath());
        // Returning the copied PNG as the picker result opens the crop dialog. Cropping closes it,
        // shows the preview, and writes a non-empty file to the private attach field.
        shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Dialog crop = ShadowDialog.getLatestDialog();
        crop.findViewById(R.id.crop).performClick();
        assertFalse(crop.isShowing());
        assertEquals(View.VISIBLE, post.findViewById(R.id.cropImage).getVisibility());
        File cropped = field(post, "attach");
        assertTrue(cropped.length() > 0);

        ((EditText) post.findViewById(R.id.postText)).setText("متن با ناسزا");
        post.findViewById(R.id.sendButton).performClick();
        waitFor(() -> post.getString(R.string.badWordError).equals(toast()));
        assertFalse((Boolean) field(post, "isSending"));
        // A lost upload gives the form back as well.
        failing.add("createPost");
        post.findViewById(R.id.sendButton).performClick();
        waitFor(() -> post.getString(R.string.sendError).equals(toast()));
        assertFalse((Boolean) field(post, "isSending"));
        assertEquals(View.GONE, post.findViewById(R.id.progress_bar).getVisibility());

        ((EditText) post.findViewById(R.id.postText)).setText("عکس تازه");
        // Pressing back during an upload shows a confirm dialog and does not finish. Dismissing
        // that dialog leaves the upload running until it completes, at 100 percent, and then
        // finishes the screen.
        post.findViewById(R.id.sendButton).performClick();
        post.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof android.support.v7.app.AlertDialog && ask.isShowing());
        assertFalse(post.isFinishing());
        ask.dismiss();
        waitFor(post::isFinishing);
        assertEquals(100, ((android.widget.ProgressBar) post.findViewById(R.id.progress_bar)).getProgress());
        // The server is queried directly for user 2's posts. The new post comes first with status
        // 0 and a stored picture path, alongside the earlier one, for a count of 2.
        JSONObject mine = new JSONObject(server.api("getPostList", new java.util.HashMap<>(java.util.Map.of("p1", "2", "p2", "2", "p3", "0", "p4", "12"))));
        assertEquals(2, mine.getInt("count"));
        assertEquals(0, mine.getJSONArray("posts").getJSONObject(0).getInt("status"));
        assertFalse(mine.getJSONArray("posts").getJSONObject(0).getString("pic").isEmpty());
    }

    /** A new post with the video subject chosen and its attach dialog open, storage allowed. */
    private CreatePostActivity attachingToTheVideoSubject() throws Exception {
        signIn("2");
        // Granting storage before start lets the attach click open the dialog directly, instead of
        // asking for permission first.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Passing subjectId 2 preselects the video subject. The wait holds until the attach button
        // shows the label for that subject.
        CreatePostActivity post = start(CreatePostActivity.class, new Intent(intent(CreatePostActivity.class)).putExtra("subjectId", 2L));
        waitFor(() -> ((Button) post.findViewById(R.id.attach)).getText().toString().equals("افزودن ویدیو"));
        post.findViewById(R.id.attach).performClick();
        return post;
    }

    @Test
    public void fileAttachmentsAreLimitedInSize() throws Exception {
        CreatePostActivity post = attachingToTheVideoSubject();
        ShadowDialog.getLatestDialog().findViewById(R.id.fileAttach).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof com.github.angads25.filepicker.view.FilePickerDialog);
        // The picker's private callback is read by reflection so that file choices can be fed in
        // without browsing.
        DialogSelectionListener chosen = field(picker, "callbacks");
        File big = new File(G.context.getCacheDir(), "big.mp4");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // At 70,500,001 bytes the file is over the limit stated in the toast. It is refused
            // and fileAttach stays null.
            f.setLength(70500001);
        }
        chosen.onSelectedFilePaths(new String[]{big.getPath()});
        assertEquals("حداکثر سایز فایل 70 مگابایت است.", toast());
        assertNull(field(post, "fileAttach"));
        // A three-byte file is accepted. Its extension ".mp4" becomes attachType, and its name is
        // shown in the time field.
        File small = new File(G.context.getCacheDir(), "clip.mp4");
        Files.write(small.toPath(), new byte[]{1, 2, 3});
        chosen.onSelectedFilePaths(new String[]{small.getPath()});
        assertEquals(".mp4", field(post, "attachType"));
        assertTrue(((android.widget.TextView) post.findViewById(R.id.time)).getText().toString().endsWith("clip.mp4"));
    }

    @Test
    public void videoPostUploadsThePickedVideoWithItsFirstFrame() throws Exception {
        CreatePostActivity post = attachingToTheVideoSubject();
        ShadowDialog.getLatestDialog().findViewById(R.id.videoAttach).performClick();
        Intent pick = shadowOf(post).getNextStartedActivity();
        assertEquals("video/*", pick.getType());
        File picked = new File(G.context.getCacheDir(), "picked.mp4");
        Files.copy(new File("stubs/server/files/clip.mp4").toPath(), picked.toPath());
        // The frame and duration are registered for video.mp4 in the activity's cache directory,
        // the copy it reads, not for the picked file.
        File read = new File(post.getCacheDir(), "video.mp4");
        // The frame is added at time 1 with a 640x360 bitmap, so a first frame exists to upload as
        // the thumbnail.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(read.getPath()), 1, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(post, Uri.fromFile(read)), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A duration of "2000" ms is 2 seconds, shown as minutes and seconds, which gives 00:02.
        assertEquals("00:02", ((android.widget.TextView) post.findViewById(R.id.time)).getText().toString());
        ((EditText) post.findViewById(R.id.postText)).setText("ویدیوی تازه");
        post.findViewById(R.id.sendButton).performClick();
        waitFor(post::isFinishing);

        JSONObject mine = new JSONObject(server.api("getPostList", new java.util.HashMap<>(java.util.Map.of("p1", "2", "p2", "2", "p3", "0", "p4", "12"))));
        StandInServer.Post made = server.post(mine.getJSONArray("posts").getJSONObject(0).getString("id"));
        assertEquals("VIDEO", made.type);
        // The thumbnail is fetched over HTTP from the server address plus the stored pic path, and
        // it must not be empty.
        try (java.io.InputStream thumbnail = new java.net.URL(com.drariren.iranhdm.Tools.Variables.serverAddress + made.pic).openStream()) {
            assertTrue(thumbnail.readAllBytes().length > 0);
        }
        // Status 1 is what the admin approval in a later test sets, so the new post is marked
        // approved before it is opened in the player.
        made.status = 1;
        PostVideoPlayerActivity view = open(PostVideoPlayerActivity.class, made.id);
        waitFor(() -> text(view.getWindow().getDecorView(), R.id.content).equals("ویدیوی تازه"));
        String address = shadowOf((VideoView) view.findViewById(R.id.postVideo)).getVideoURIString();
        try (java.io.InputStream served = new java.net.URL(address).openStream()) {
            // The bytes the player's URI serves must equal the picked file, which shows the upload
            // sent the whole video.
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(picked.toPath()), served.readAllBytes()));
        }
    }

    @Test
    public void picturePostRatesFavouritesReportsAndZooms() throws Exception {
        signIn("3");
        PostPicViewActivity view = open(PostPicViewActivity.class, "1");
        View root = view.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.name).equals("زهرا احمدی"));
        assertEquals("عکس", text(root, R.id.subName));
        assertEquals("غروب در پارک", text(root, R.id.content));
        // User 3 is not the author of post 1, so report is shown and delete is hidden.
        assertEquals(View.VISIBLE, view.findViewById(R.id.reportP).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.deleteP).getVisibility());

        view.findViewById(R.id.rateB).performClick();
        // Rating with the happy face brings the shown average to 4 and sets the happy icon on the
        // rate button.
        ShadowDialog.getLatestDialog().findViewById(R.id.happyFace).performClick();
        waitFor(() -> text(root, R.id.rateT).equals("4"));
        assertEquals(R.drawable.ic_happy_face_g, drawn(view.findViewById(R.id.rateB)));
        // User 1 rates the same post with the poker face, and the average shown moves from 4 to
        // 3.5. Signing back in as user 3 lets the first screen go on.
        signIn("1");
        PostPicViewActivity other = open(PostPicViewActivity.class, "1");
        waitFor(() -> text(other.getWindow().getDecorView(), R.id.name).equals("زهرا احمدی"));
        other.findViewById(R.id.rateB).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pokerFace).performClick();
        waitFor(() -> text(other.getWindow().getDecorView(), R.id.rateT).equals("3.5"));
        assertEquals(R.drawable.ic_poker_face_g, drawn(other.findViewById(R.id.rateB)));
        signIn("3");

        // Favourites toggle: the first click adds the post, with a toast and the filled icon. The
        // second removes it and leaves the button clickable. The third adds it again.
        view.findViewById(R.id.addToFav).performClick();
        waitFor(() -> view.getString(R.string.favOk).equals(toast()));
        assertEquals(R.drawable.ic_fav_button_e, drawn(view.findViewById(R.id.addToFav)));
        view.findViewById(R.id.addToFav).performClick();
        waitFor(() -> drawn(view.findViewById(R.id.addToFav)) == R.drawable.ic_fav_button);
        assertTrue(view.findViewById(R.id.addToFav).isClickable());
        view.findViewById(R.id.addToFav).performClick();
        waitFor(() -> drawn(view.findViewById(R.id.addToFav)) == R.drawable.ic_fav_button_e);

        // A first report with reason 2 is accepted. A second report of the same post by the same
        // user, with any reason, gets reportError.
        view.findViewById(R.id.reportB).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.report2).performClick();
        waitFor(() -> view.getString(R.string.sendReportOk).equals(toast()));
        view.findViewById(R.id.reportB).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.report1).performClick();
        waitFor(() -> view.getString(R.string.reportError).equals(toast()));

        // Tapping the picture opens the zoom screen with the stored path and download set to
        // false.
        view.findViewById(R.id.poster).performClick();
        Intent zoom = shadowOf(view).getNextStartedActivity();
        assertEquals(PicZoomViewActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals("files/post1.png", zoom.getStringExtra("pic"));
        assertFalse(zoom.getBooleanExtra("download", true));
    }

    @Test
    public void rateFacesFollowTheAverage() throws Exception {
        signIn("3");
        PostPicViewActivity view = open(PostPicViewActivity.class, "1");
        // Each pair of rates sits on either side of 2, 4 and 5. At each bound, the rate is given
        // the higher face: 1.99 angry, 2.0 sad, 3.99 poker, 4.0 happy and 5.0 laughing.
        double[] rates = {1.99, 2.0, 3.99, 4.0, 4.99, 5.0};
        int[] faces = {R.drawable.ic_angry_face_g, R.drawable.ic_sad_face_g, R.drawable.ic_poker_face_g,
                R.drawable.ic_happy_face_g, R.drawable.ic_happy_face_g, R.drawable.ic_laughing_face_g};
        for (int i = 0; i < rates.length; i++) {
            view.setRateIcon(rates[i]);
            assertEquals(faces[i], drawn(view.findViewById(R.id.rateB)));
        }
    }

    @Test
    public void authorEditsAndDeletesAdminChangesStatus() throws Exception {
        signIn("2");
        PostPicViewActivity view = open(PostPicViewActivity.class, "1");
        // As the author, user 2 gets delete, edit is present, and report is hidden.
        waitFor(() -> view.findViewById(R.id.deleteP).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.reportP).getVisibility());
        view.findViewById(R.id.editP).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("غروب در پارک", ((EditText) edit.findViewById(R.id.content)).getText().toString());
        ((EditText) edit.findViewById(R.id.content)).setText("غروب زیبا");
        // Update sends the edited text, and the screen finishes once the server holds the new
        // text.
        edit.findViewById(R.id.update).performClick();
        waitFor(view::isFinishing);
        assertEquals("غروب زیبا", server.post("1").text);

        PostPicViewActivity again = open(PostPicViewActivity.class, "1");
        waitFor(() -> again.findViewById(R.id.deleteP).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.deleteP).performClick();
        // Confirming the delete dialog removes post 1, so the server no longer returns it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(again::isFinishing);
        assertNull(server.post("1"));

        signIn("1");
        PostPicViewActivity admin = open(PostPicViewActivity.class, "3");
        waitFor(() -> text(admin.getWindow().getDecorView(), R.id.name).equals("علی رضایی"));
        // As admin, user 1 gets a status dialog from the report button. Its first button is the
        // approval label, and clicking it sets post 3 to status 1.
        admin.findViewById(R.id.reportB).performClick();
        Dialog status = ShadowDialog.getLatestDialog();
        assertEquals("تایید", ((Button) status.findViewById(R.id.report1)).getText().toString());
        status.findViewById(R.id.report1).performClick();
        waitFor(admin::isFinishing);
        assertEquals(admin.getString(R.string.requestOk), toast());
        assertEquals(1, server.post("3").status);
    }

    @Test
    public void videoPostOpensPlaysAndReportsOnce() throws Exception {
        signIn("2");
        org.robolectric.android.controller.ActivityController<PostVideoPlayerActivity> screen = org.robolectric.Robolectric.buildActivity(PostVideoPlayerActivity.class, new Intent(intent(PostVideoPlayerActivity.class)).putExtra("id", "2")).setup();
        PostVideoPlayerActivity view = screen.get();
        View root = view.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.content).equals("ویدیوی برنامه"));
        // The search view is hidden on this screen.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.search).getVisibility());
        VideoView video = view.findViewById(R.id.postVideo);
        assertTrue(shadowOf(video).getVideoURIString().endsWith("files/clip.mp4"));

        // The media info registered for the data source "clip" gives a duration of 65000 ms, which
        // is 65 s, shown as 01:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        // The subclass reports a 640x360 size, which the player's prepare handling reads when the
        // shadow player offers no video size.
        MediaPlayer player = new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return 640;
            }

            @Override
            public int getVideoHeight() {
                return 360;
            }
        };
        player.setDataSource("clip");
        player.prepare();
        // The test calls the VideoView's prepared listener by hand with its own player, since no
        // real decoding happens.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertEquals("01:05", text(root, R.id.totalTime));
        assertEquals(View.VISIBLE, view.findViewById(R.id.playerParent).getVisibility());
        // Leaving and coming back resumes only a video that was playing, with its seekbar moving.
        screen.pause().stop().start().resume();
        assertFalse(player.isPlaying());
        view.findViewById(R.id.playerParent).performClick();
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.pause_b, drawn(view.findViewById(R.id.playIcon)));
        // Once playing, the same lifecycle keeps it playing. After 500 ms idle, the seekbar has
        // moved past where it was.
        screen.pause().stop().start().resume();
        assertTrue(player.isPlaying());
        android.widget.SeekBar seek = view.findViewById(R.id.timeSeekbar);
        int at = seek.getProgress();
        idle(500);
        assertTrue(seek.getProgress() > at);
        view.findViewById(R.id.playerParent).performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play_b, drawn(view.findViewById(R.id.playIcon)));

        // As with pictures, a second report of the same video gets reportError.
        view.findViewById(R.id.reportB).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.report1).performClick();
        waitFor(() -> view.getString(R.string.sendReportOk).equals(toast()));
        view.findViewById(R.id.reportB).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.report1).performClick();
        waitFor(() -> view.getString(R.string.reportError).equals(toast()));
    }

    @Test
    public void zoomSavesThePictureWhenItsButtonShows() throws Exception {
        signIn("2");
        // The "feId" extra names the saved file. Here it gives iranhdm/zoomed.jpg under the public
        // Pictures directory.
        Intent open = new Intent(intent(PicZoomViewActivity.class)).putExtra("pic", "files/post1.png").putExtra("feId", "zoomed");
        PicZoomViewActivity zoom = start(PicZoomViewActivity.class, open);
        assertEquals(View.VISIBLE, zoom.findViewById(R.id.download).getVisibility());
        zoom.findViewById(R.id.download).performClick();
        // Download first asks for permission with request code 1. The grant is then delivered by
        // hand, and that starts the save.
        assertEquals(1, shadowOf(zoom).getLastRequestedPermission().requestCode);
        shadowOf(zoom.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        zoom.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "iranhdm/zoomed.jpg");
        waitFor(() -> saved.length() > 0);

        // With download set to false, the button is gone.
        PicZoomViewActivity hidden = start(PicZoomViewActivity.class, new Intent(open).putExtra("download", false));
        assertEquals(View.GONE, hidden.findViewById(R.id.download).getVisibility());
    }

    @Test
    public void adminReportListsPostsForReviewAndFollowsStatusChanges() throws Exception {
        signIn("2");
        // For a user who is not admin, the report list stays empty.
        AdminReportActivity notAdmin = start(AdminReportActivity.class, null);
        waitFor(() -> notAdmin.findViewById(R.id.noPost).getVisibility() == View.VISIBLE);

        signIn("1");
        AdminReportActivity reports = start(AdminReportActivity.class, null);
        View root = reports.getWindow().getDecorView();
        waitFor(() -> count(root, R.id.postRecycler) == 1);
        assertEquals("در انتطار تایید", text(item(root, R.id.postRecycler, 0), R.id.name));
        item(root, R.id.postRecycler, 0).findViewById(R.id.cardView).performClick();
        // The intent the list launched is started for real, so the approval goes through the same
        // viewer.
        PostPicViewActivity post = start(PostPicViewActivity.class, shadowOf(reports).getNextStartedActivity());
        waitFor(() -> text(post.getWindow().getDecorView(), R.id.name).equals("علی رضایی"));
        post.findViewById(R.id.reportB).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.report1).performClick();
        waitFor(post::isFinishing);
        // onResume is called directly to make the list load again. After the approval, no post is
        // left pending and the empty view is shown.
        reports.onResume();
        waitFor(() -> count(root, R.id.postRecycler) == 0 && root.findViewById(R.id.noPost).getVisibility() == View.VISIBLE);
    }
}
