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
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts a fresh server stand-in for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;
    /** API methods whose next request the stand-in answers a second late, or drops. */
    protected final java.util.Set<String> slow = java.util.concurrent.ConcurrentHashMap.newKeySet(), failing = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private final java.util.concurrent.atomic.AtomicInteger late = new java.util.concurrent.atomic.AtomicInteger();

    @Before
    public void startServer() throws Exception {
        server = new StandInServer() {
            @Override
            public String api(String method, java.util.Map<String, Object> form) throws Exception {
                if (failing.remove(method)) throw new java.io.IOException("connection lost");
                if (slow.remove(method)) {
                    Thread.sleep(1000);
                    late.incrementAndGet();
                }
                return super.api(method, form);
            }
        };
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

    /** As waitFor, drawing the screen on each turn so that animations that run on drawing go on. */
    protected void waitDrawn(Activity activity, Callable<Boolean> condition) throws Exception {
        View decor = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            decor.draw(canvas);
            return condition.call();
        });
    }

    /** Waits for the late request asked for with slow, then lets the replies settle. */
    protected void lateReply() throws Exception {
        waitFor(() -> late.get() == 1);
        settle();
    }

    /** Lets the requests under way answer before the next step. */
    protected void settle() throws Exception {
        for (int quiet = 0, seen = -1; quiet < 4; ) {
            idle(50);
            Thread.sleep(60);
            int now = server.answered.get();
            quiet = now == seen ? quiet + 1 : 0;
            seen = now;
        }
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

    /** The next activity started, of the given class, or any intent when type is null. */
    protected Intent waitStarted(Activity activity, Class<?> type) throws Exception {
        waitFor(() -> type == null ? shadowOf(activity).peekNextStartedActivity() != null : type.getName().equals(started(activity)));
        return shadowOf(activity).getNextStartedActivity();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A field of the app's object, read as the screen holds it. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The item view at a position of a RecyclerView, once it is laid out. */
    protected View item(View root, int recyclerId, int position) throws Exception {
        android.support.v7.widget.RecyclerView rv = root.findViewById(recyclerId);
        rv.scrollToPosition(position);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The distinct names of a list's entries. */
    protected static java.util.Set<String> titles(List<?> list, java.util.function.Function<Object, String> name) {
        java.util.Set<String> out = new java.util.HashSet<>();
        for (Object entry : new java.util.ArrayList<>(list)) out.add(name.apply(entry));
        return out;
    }

    /** Tells a list's scroll listeners that it was scrolled, as a user's swipe does. */
    protected static void scrolled(View recycler) throws Exception {
        java.lang.reflect.Method dispatch = android.support.v7.widget.RecyclerView.class.getDeclaredMethod("dispatchOnScrolled", int.class, int.class);
        dispatch.setAccessible(true);
        dispatch.invoke(recycler, 0, 1);
    }

    protected int count(View root, int recyclerId) {
        return ((android.support.v7.widget.RecyclerView) root.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
