/*
 * Drives the profile-editing activity under Robolectric against the stub server of the shared test
 * base. The tests check that the form is filled from the signed-in session, that the checks on
 * send run in a fixed order, and that a save either reaches the server and returns to the main
 * screen or hands the form back. Each test signs in first. edit() also writes a birth date into
 * the "session" preferences before the activity starts, so the form can read it on creation.
 * choose() is the single path used to pick from the state and city dialogs.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.drariren.iranhdm.Tools.G;
import com.drariren.iranhdm.Tools.PersianCalendar;
import com.drariren.iranhdm.Tools.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing the profile. */
public class EditProfileTest extends AppTestBase {

    /**
     * Signs in, then stores the birth date as the decimal string of its epoch milliseconds.
     * commit() writes synchronously, so the value is in place before start() creates the activity;
     * a value of 0 is used where the date does not matter.
     */
    private EditProfileActivity edit(String account, long birthDate) throws Exception {
        signIn(account);
        G.context.getSharedPreferences("session", 0).edit().putString("birthDate", "" + birthDate).commit();
        return start(EditProfileActivity.class, null);
    }

    /**
     * Clicks a picker button, then builds each row of the newest dialog's list through its adapter
     * and clicks every row whose name text matches. A name that matches nothing clicks nothing and
     * leaves the choice as it was.
     */
    private void choose(EditProfileActivity edit, int button, String name) {
        edit.findViewById(button).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listC);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.name).equals(name)) row.performClick();
        }
    }

    @Test
    public void formComesFromTheSessionAndSavesBackWithAPhoto() throws Exception {
        long birth = PersianCalendar.getGregorianCalendar(1370, 5, 31).getTimeInMillis();
        EditProfileActivity edit = edit("2", birth);
        View root = edit.getWindow().getDecorView();
        // The phone stays fixed for a signed-in account, while the presenter field remains
        // editable.
        assertFalse(edit.findViewById(R.id.phoneE).isEnabled());
        assertEquals("09120000002", text(root, R.id.phoneE));
        assertTrue(edit.findViewById(R.id.presenterE).isEnabled());
        assertEquals("زهرا", text(root, R.id.name));
        assertEquals("اصفهان", text(root, R.id.stateB));
        assertEquals("اصفهان", text(root, R.id.cityB));
        // A female account shows the girl placeholder picture and the selected background on the
        // woman button.
        assertEquals(R.drawable.ic_girl, shadowOf(((ImageView) edit.findViewById(R.id.profilePic)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.buuton_back_selected, shadowOf(edit.findViewById(R.id.womanSelect).getBackground()).getCreatedFromResId());
        // Day and month spinners are positioned by number, so positions 31 and 5 stand for day 31
        // of month 5; the year spinner is checked by its item text instead.
        assertEquals(31, ((Spinner) edit.findViewById(R.id.daySpinner)).getSelectedItemPosition());
        assertEquals(5, ((Spinner) edit.findViewById(R.id.monthSpinner)).getSelectedItemPosition());
        assertEquals("1370", ((Spinner) edit.findViewById(R.id.yearSpinner)).getSelectedItem());

        // The picture click starts a picker, and its result is faked with a real PNG in the cache
        // directory so the crop dialog has an image to work on.
        edit.findViewById(R.id.profilePic).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        File picture = new File(G.context.getCacheDir(), "face.png");
        Files.copy(new File("stubs/server/files/avatar.png").toPath(), picture.toPath());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowDialog.getLatestDialog().findViewById(R.id.crop).performClick();

        ((EditText) edit.findViewById(R.id.name)).setText("زهره");
        edit.findViewById(R.id.sendButton).performClick();
        // The send button stops taking clicks at once, so a second tap cannot start a second save.
        assertFalse(edit.findViewById(R.id.sendButton).isClickable());
        // Waits until the activity flags itself as sending, so the back press below lands during
        // the save and must show the alert dialog instead of leaving.
        waitFor(() -> (Boolean) field(edit, "isSending"));
        edit.onBackPressed();
        assertTrue(((Dialog) field(edit, "alertDialog")).isShowing());
        ((Dialog) field(edit, "alertDialog")).dismiss();
        // Once the save ends, the main screen opens, the session holds the new name, the server
        // keeps the unchanged birth date and the avatar path points into uploads.
        waitStarted(edit, MainActivity.class);
        assertTrue(edit.isFinishing());
        assertEquals("زهره", SessionManager.getName(false));
        assertEquals("" + birth, server.account("2").getString("birthDate"));
        assertTrue(SessionManager.getAvatar(false).startsWith("uploads/"));
        assertEquals(100, ((android.widget.ProgressBar) edit.findViewById(R.id.progress_bar)).getProgress());
    }

    @Test
    public void aUserNameOfAnotherAccountIsRefused() throws Exception {
        EditProfileActivity edit = edit("2", PersianCalendar.getGregorianCalendar(1360, 1, 1).getTimeInMillis());
        ((EditText) edit.findViewById(R.id.userNameE)).setText("ali");
        edit.findViewById(R.id.sendButton).performClick();
        // A user name held by another account comes back as an error on that field. The button is
        // clickable again, the sending flag is cleared and the server keeps the old name.
        waitFor(() -> edit.getString(R.string.userNameError).equals(((EditText) edit.findViewById(R.id.userNameE)).getError()));
        assertTrue(edit.findViewById(R.id.sendButton).isClickable());
        assertFalse((Boolean) field(edit, "isSending"));
        assertEquals("zahra", server.account("2").getString("userName"));

        // A lost or refused save gives the form back too.
        ((EditText) edit.findViewById(R.id.userNameE)).setText("zahra");
        // The stub server fails the next editProfile call, which must end in the generic
        // edit-error toast with the progress bar hidden.
        failing.add("editProfile");
        edit.findViewById(R.id.sendButton).performClick();
        waitFor(() -> edit.getString(R.string.editError).equals(toast()));
        assertTrue(edit.findViewById(R.id.sendButton).isClickable());
        assertFalse((Boolean) field(edit, "isSending"));
        assertEquals(View.GONE, edit.findViewById(R.id.progress_bar).getVisibility());
        // Toasts are reset so the next toast() reads the reply to the following send, not the
        // earlier one; the session id is then pointed at an account the server does not have.
        org.robolectric.shadows.ShadowToast.reset();
        G.context.getSharedPreferences("session", 0).edit().putString("id", com.drariren.iranhdm.Tools.Coding.getCoded("99")).commit();
        edit.findViewById(R.id.sendButton).performClick();
        waitFor(() -> edit.getString(R.string.editError).equals(toast()));
        assertTrue(edit.findViewById(R.id.sendButton).isClickable());
    }

    @Test
    public void statesFillTheirCitiesWithTehranFirst() throws Exception {
        EditProfileActivity edit = edit("2", 0);
        // Picking a state fills the city button with its first city and sets cityCode; for Tehran
        // the code is "0100", and Tehran heads the list exactly once.
        choose(edit, R.id.stateB, "تهران");
        assertEquals("تهران", text(edit.getWindow().getDecorView(), R.id.cityB));
        assertEquals("0100", field(edit, "cityCode"));
        java.util.List<String> cities = field(edit, "citys");
        assertEquals("تهران", cities.get(0));
        assertEquals(1, java.util.Collections.frequency(cities, "تهران"));
        assertTrue(cities.size() > 3);
        // Fars defaults to Shiraz, and picking Jahrom afterwards moves cityCode to "1702".
        choose(edit, R.id.stateB, "فارس");
        assertEquals("شیراز", text(edit.getWindow().getDecorView(), R.id.cityB));
        choose(edit, R.id.cityB, "جهرم");
        assertEquals("1702", field(edit, "cityCode"));
        assertEquals(31, ((java.util.List<?>) field(edit, "states")).size());
    }

    @Test
    public void checksRunInOrder() throws Exception {
        // A phone new to the server creates a fresh account through getCode, so the form starts
        // empty and each check fires in turn.
        String id = new org.json.JSONObject(server.api("getCode", new java.util.HashMap<>(java.util.Map.of("p1", "09350000002")))).getString("id");
        signIn(id);
        EditProfileActivity edit = start(EditProfileActivity.class, null);
        View send = edit.findViewById(R.id.sendButton);
        send.performClick();
        // Each send stops at the first failed check, in this order: sex, name, family, national
        // code, birth date, then city.
        assertEquals(edit.getString(R.string.selectSex), toast());
        edit.findViewById(R.id.manSelect).performClick();
        send.performClick();
        assertEquals(edit.getString(R.string.enterName), ((EditText) edit.findViewById(R.id.name)).getError());
        ((EditText) edit.findViewById(R.id.name)).setText("رضا");
        send.performClick();
        assertEquals(edit.getString(R.string.enterFamily), ((EditText) edit.findViewById(R.id.family)).getError());
        ((EditText) edit.findViewById(R.id.family)).setText("کریمی");
        EditText code = edit.findViewById(R.id.nationalCode);
        // The refused codes are empty, a code differing from the accepted 0012345679 only in its
        // last digit, one digit repeated ten times, and a code that is too short.
        for (String bad : new String[]{"", "0012345678", "1111111111", "123"}) {
            code.setText(bad);
            send.performClick();
            assertEquals(edit.getString(R.string.nationalCodeErrore), code.getError());
        }
        code.setText("0012345679");
        // Clears the error left by the last refused code, so the null asserted after the next send
        // shows that the valid code raised none.
        code.setError(null);
        assertTrue(edit.checkNatioanlCode(code));
        code.setText("1234567891");
        assertTrue(edit.checkNatioanlCode(code));
        send.performClick();
        assertNull(code.getError());
        assertEquals(edit.getString(R.string.selectBirthDate), toast());
        ((Spinner) edit.findViewById(R.id.yearSpinner)).setSelection(20);
        ((Spinner) edit.findViewById(R.id.monthSpinner)).setSelection(7);
        ((Spinner) edit.findViewById(R.id.daySpinner)).setSelection(31);
        // Gives the spinner selections time to reach the activity. Year position 20 with month 7
        // and day 31 is refused because month 7 has 30 days; day 30 then passes.
        idle(100);
        send.performClick();
        assertEquals(edit.getString(R.string.birthDateError), toast());
        ((Spinner) edit.findViewById(R.id.daySpinner)).setSelection(30);
        idle(100);
        send.performClick();
        assertEquals(edit.getString(R.string.cityError), toast());
        // A failed check leaves the button clickable.
        assertTrue(send.isClickable());
        choose(edit, R.id.stateB, "قم");
        send.performClick();
        waitStarted(edit, MainActivity.class);
        // The stored date 1370/7/30 confirms that year position 20 holds 1370, and choosing Qom
        // stores city code "1900".
        assertEquals("" + PersianCalendar.getGregorianCalendar(1370, 7, 30).getTimeInMillis(), server.account(id).getString("birthDate"));
        assertEquals("1900", SessionManager.getCityCode(false));
        // The selected sex button draws its text in opaque white.
        assertEquals(((Button) edit.findViewById(R.id.manSelect)).getCurrentTextColor(), 0xffffffff);
    }
}
