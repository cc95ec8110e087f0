/*
 * Checks the splash delay and where the splash leads with and without a session. Then runs the
 * phone-and-code sign-in against the stub server and checks what it writes into the "session"
 * preferences.
 */
package com.drariren.iranhdm;

import android.content.Intent;
import android.widget.EditText;

import com.drariren.iranhdm.Tools.Coding;
import com.drariren.iranhdm.Tools.G;
import com.drariren.iranhdm.Tools.SessionManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The splash and the sign-in. */
public class SignInTest extends AppTestBase {

    @Test
    public void splashOpensLoginWithoutAccountAndMainWithOne() throws Exception {
        IntroActivity intro = start(IntroActivity.class, null);
        // The splash leaves after between 1.9 s and 2.1 s: nothing has started at 1.9 s, and the
        // sign-in screen has started by 2.1 s.
        idle(1900);
        assertNull(started(intro));
        idle(200);
        assertEquals(LoginActivity.class.getName(), started(intro));

        signIn("2");
        intro = start(IntroActivity.class, null);
        idle(2100);
        assertEquals(MainActivity.class.getName(), started(intro));
    }

    @Test
    public void phoneAndCodeSignInAndStoreTheSession() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        // Ten digits, a leading 1, and an empty field are each refused with a toast, and no code
        // is issued by the server.
        for (String bad : new String[]{"0912345678", "19123456789", ""}) {
            ((EditText) login.findViewById(R.id.phoneE)).setText(bad);
            login.findViewById(R.id.getCodeB).performClick();
            assertEquals(login.getString(R.string.phoneError), toast());
        }
        idle(500);
        assertTrue(server.codesIssued().isEmpty());

        ((EditText) login.findViewById(R.id.phoneE)).setText("09351234567");
        login.findViewById(R.id.getCodeB).performClick();
        Intent verify = waitStarted(login, VerifCodeActivity.class);
        String id = verify.getStringExtra("accId");
        // The issued code is read from the server. A wrong code is made as a five-digit value that
        // differs from it.
        String code = server.codesIssued().get(id);

        VerifCodeActivity verif = start(VerifCodeActivity.class, verify);
        verif.findViewById(R.id.loginB).performClick();
        // An empty code gets the same phoneError toast.
        assertEquals(verif.getString(R.string.phoneError), toast());
        ((EditText) verif.findViewById(R.id.verifCode)).setText(code.equals("11111") ? "22222" : "11111");
        verif.findViewById(R.id.loginB).performClick();
        waitFor(() -> verif.getString(R.string.verifCodeError).equals(toast()));

        ((EditText) verif.findViewById(R.id.verifCode)).setText(code);
        verif.findViewById(R.id.loginB).performClick();
        waitStarted(verif, MainActivity.class);
        // The session id and phone are stored in coded form, and the presenter code defaults to
        // "0".
        assertEquals(Coding.getCoded(id), G.context.getSharedPreferences("session", 0).getString("id", ""));
        assertEquals(Coding.getCoded("09351234567"), G.context.getSharedPreferences("session", 0).getString("phone", ""));
        assertEquals("0", SessionManager.getPresenterCode(false));
        assertEquals(id, SessionManager.getAccountId(false));
    }
}
