package com.drariren.iranhdm;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.drariren.iranhdm.Tools.Coding;
import com.drariren.iranhdm.Tools.G;
import com.drariren.iranhdm.Tools.Variables;
import com.drariren.iranhdm.standin.StandInServer;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts a fresh server stand-in for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        int port = server.start(0);
        Variables.serverAddress = "http://127.0.0.1:" + port + "/";
        Variables.defApi = Variables.serverAddress + "api";
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores the account as the sign-in does. */
    protected void signIn(String id) throws Exception {
        org.json.JSONObject a = server.account(id);
        G.context.getSharedPreferences("session", 0).edit()
                .putString("id", Coding.getCoded(id)).putString("phone", Coding.getCoded(a.getString("phone")))
                .putString("presenter", Coding.getCoded(a.getString("presenter"))).putString("male", a.getString("male"))
                .putString("name", a.getString("name")).putString("family", a.getString("family"))
                .putString("avatar", "").putString("userName", a.getString("userName")).putString("cityCode", a.getString("cityCode"))
                .putString("nationalCode", a.getString("nationalCode")).putString("slogan", a.getString("slogan"))
                .putString("birthDate", a.getString("birthDate")).commit();
    }

    /** Runs the main looper, with the background tasks, until the condition holds (10 s at most). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.call());
    }

    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    protected Intent intent(Class<?> type) {
        return new Intent(G.context, type);
    }

    /** The activity the given one started last, as a class name, or null. */
    protected String started(Activity activity) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    protected Intent waitStarted(Activity activity, Class<?> type) throws Exception {
        waitFor(() -> type.getName().equals(started(activity)));
        return shadowOf(activity).getNextStartedActivity();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
