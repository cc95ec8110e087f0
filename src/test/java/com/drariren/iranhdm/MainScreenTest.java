/*
 * Exercises the main activity and the screens it opens, under Robolectric against the stub server.
 * Covered are the bottom tabs and their selected icons, the right-side drawer and the chain of
 * back presses, and the advert and forced-update dialogs. Also covered are the home rows with
 * their slider and cards, and the content, about, contact, events and articles screens. Tests read
 * private state through field() and call private listeners to drive refreshes directly. slow and
 * failing hold names of server calls to delay or fail, so the tests can check which list a late or
 * failed reply leaves behind.
 */
package com.drariren.iranhdm;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.drariren.iranhdm.Classes.RowClass;
import com.drariren.iranhdm.Fragments.HomeFragment;
import com.drariren.iranhdm.Fragments.NavigationFragment;
import com.drariren.iranhdm.Fragments.ShahidFragment;
import com.drariren.iranhdm.Tools.SessionManager;
import com.drariren.iranhdm.Tools.Variables;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, the update, home, the drawer and the information screens. */
public class MainScreenTest extends AppTestBase {

    /**
     * Starts the main activity and returns only once the home fragment sits in the main frame,
     * which can happen after start() returns.
     */
    private MainActivity main() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainFrame) instanceof HomeFragment);
        return main;
    }

    /**
     * Returns the resource id a view's drawable was inflated from, so tab icons can be compared
     * with their selected and plain variants.
     */
    private int drawn(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tabsDrawerBackAndTheAdDialog() throws Exception {
        signIn("2");
        MainActivity main = main();
        // The advert dialog appears unprompted once home loads, and it is dismissed before the tab
        // icons are checked.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog ad = ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) ad.findViewById(R.id.adsPic)).getDrawable());
        ad.dismiss();
        assertEquals(R.drawable.ic_home_selected, drawn(main.findViewById(R.id.home)));

        // Switching to the martyrs tab swaps the fragment and moves the selected icon from home to
        // that tab.
        main.findViewById(R.id.shahid).performClick();
        idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainFrame) instanceof ShahidFragment);
        assertEquals(R.drawable.ic_shahid_selected, drawn(main.findViewById(R.id.shahid)));
        assertEquals(R.drawable.ic_home, drawn(main.findViewById(R.id.home)));

        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        // The drawer opens from the END edge; its state is awaited across frames rather than read
        // at once, because opening and closing animate.
        main.findViewById(R.id.toggleNavi).performClick();
        waitDrawn(main, () -> drawer.isDrawerOpen(Gravity.END));
        // Back first closes an open drawer. The next back leaves a non-home tab for home, and only
        // on home does back lead toward exit.
        main.onBackPressed();
        waitDrawn(main, () -> !drawer.isDrawerVisible(Gravity.END) && !drawer.isDrawerOpen(Gravity.END));

        main.onBackPressed();
        idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainFrame) instanceof HomeFragment);
        assertEquals(R.drawable.ic_home_selected, drawn(main.findViewById(R.id.home)));

        // On home, exit needs a second back press inside a time window. A press 2.6 s after the
        // first does not exit, but a press 1 s after that one does, so the window lies between 1 s
        // and 2.6 s and a late press starts a new one.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("برای خروج دکمه بازگشت را مجددا فشار دهید.", toast());
        idle(2600);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        idle(1000);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void noAdWhenTheServerSendsNone() throws Exception {
        // An adsPicUrl of "0" means no advert; 1.5 s is allowed for any dialog to show.
        server.catalogue.getJSONObject("app").put("adsPicUrl", "0");
        signIn("2");
        main();
        idle(1500);
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void forcedUpdateDownloadsAndFallsBackToTheWebsite() throws Exception {
        // Raising minVersion to 8 brings up the update dialog, which shows the version name, the
        // date and an HTML description rendered without its tags.
        server.catalogue.getJSONObject("app").put("minVersion", 8);
        signIn("2");
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.versionName) != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("نسخه  0.87", text(update.getWindow().getDecorView(), R.id.versionName));
        assertEquals("1403/09/01", text(update.getWindow().getDecorView(), R.id.versionDate));
        assertTrue(text(update.getWindow().getDecorView(), R.id.updateDesc).contains("بهبود سرعت"));
        assertFalse(text(update.getWindow().getDecorView(), R.id.updateDesc).contains("<p>"));

        // Storage permissions are granted so the download is attempted. It ends in the error toast
        // after writing bytes to iranhdm.apk, and the app then opens the website with a VIEW
        // intent.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        update.findViewById(R.id.ok).performClick();
        waitFor(() -> main.getString(R.string.downloadError).equals(toast()));
        File apk = new File(Variables.getAppPath() + "iranhdm.apk");
        assertTrue(apk.length() > 0);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // A download cancelled with back lets the device sleep again.
        update.findViewById(R.id.ok).performClick();
        ShadowDialog.getLatestDialog().onBackPressed();
        settle();
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());

        View exit = update.findViewById(R.id.cancel);
        // The exit button must be laid out beside ok at the same width, not merely present;
        // pressing it finishes the activity.
        assertTrue(exit.isShown() && exit.getWidth() > 0 && exit.getWidth() == update.findViewById(R.id.ok).getWidth());
        exit.performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeRowsSlidesAndCards() throws Exception {
        // Account "1" gets an extra leading admin row, making rows 0 to 10 (eleven in all) with
        // the first of type 10.
        signIn("1");
        MainActivity main = main();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
        List<RowClass> rows = field(home, "jsonMosaic");
        waitFor(() -> rows.size() == 11);
        List<String> order = new ArrayList<>();
        for (RowClass row : rows) order.add(row.rowNo);
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10]", order.toString());
        assertEquals(10, rows.get(0).rowType);
        // Waits for the slider to be built with both of its slides.
        waitFor(() -> home.getView().findViewById(R.id.slider) != null && ((android.support.v4.view.ViewPager) home.getView().findViewById(R.id.slider)).getAdapter().getCount() == 2);

        // Row 0's first card opens the admin report. Row 2 carries four cards: events, articles, a
        // new post with subjectId 1, and the facility with id "2".
        View admin = item(home.getView(), R.id.facilityRecycler, 0);
        admin.findViewById(R.id.card1).performClick();
        assertEquals(AdminReportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        View cards = item(home.getView(), R.id.facilityRecycler, 2);
        cards.findViewById(R.id.card1).performClick();
        assertEquals(EventsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        cards.findViewById(R.id.card2).performClick();
        assertEquals(ArticlesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        cards.findViewById(R.id.card3).performClick();
        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(CreatePostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(1L, post.getLongExtra("subjectId", 0));
        cards.findViewById(R.id.card4).performClick();
        Intent facility = shadowOf(main).getNextStartedActivity();
        assertEquals(FacilityView.class.getName(), facility.getComponent().getClassName());
        assertEquals("2", facility.getStringExtra("id"));

        // A slide tap opens the content it points to, which must exist among the server's
        // contents.
        main.findViewById(R.id.image).performClick();
        Intent slide = shadowOf(main).getNextStartedActivity();
        assertEquals(ContentViewActivity.class.getName(), slide.getComponent().getClassName());
        assertNotNull(server.find("contents", slide.getStringExtra("id")));

        // The refresh listener is taken from SwipeRefreshLayout's private field and called
        // directly, as a swipe would. The rows reload to the same eleven and the spinner stops.
        SwipeRefreshLayout.OnRefreshListener refresh = field(home.getView().findViewById(R.id.refresh), "mListener");
        refresh.onRefresh();
        waitFor(() -> rows.size() == 11 && !((SwipeRefreshLayout) home.getView().findViewById(R.id.refresh)).isRefreshing());
    }

    /**
     * Collects live threads whose names start with "Timer-", the default name java.util.Timer
     * gives its thread, so the slider's timers can be counted by set difference.
     */
    private static java.util.Set<Thread> timers() {
        java.util.Set<Thread> timers = new java.util.HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-") && t.isAlive()) timers.add(t);
        return timers;
    }

    @Test
    public void homeRefreshKeepsOneSliderTimerAndReusedCardsShowTheirOwnRow() throws Exception {
        signIn("2");
        // Timers alive before the activity starts are recorded, so only the home screen's own
        // timers are counted.
        java.util.Set<Thread> before = timers();
        // Built through a controller so the activity can be destroyed later in the test.
        org.robolectric.android.controller.ActivityController<MainActivity> controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.mainFrame) instanceof HomeFragment);
        HomeFragment home = (HomeFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.mainFrame);
        List<RowClass> rows = field(home, "jsonMosaic");
        waitFor(() -> rows.size() == 10 && ((android.support.v4.view.ViewPager) home.getView().findViewById(R.id.slider)).getAdapter().getCount() == 2);
        java.util.Set<Thread> first = timers();
        first.removeAll(before);
        // Loading home starts exactly one timer.
        assertEquals(1, first.size());

        SwipeRefreshLayout.OnRefreshListener refresh = field(home.getView().findViewById(R.id.refresh), "mListener");
        refresh.onRefresh();
        // The adapter is notified right after onRefresh, not only when the reply arrives.
        assertTrue(((android.support.v7.widget.RecyclerView) home.getView().findViewById(R.id.facilityRecycler)).hasPendingAdapterUpdates());
        // After the reload the first timer has stopped and exactly one new timer runs; destroying
        // the activity then stops that one too.
        waitFor(() -> rows.size() == 10 && !first.iterator().next().isAlive());
        java.util.Set<Thread> now = timers();
        now.removeAll(before);
        assertEquals(1, now.size());
        controller.destroy();
        waitFor(() -> !now.iterator().next().isAlive());

        // A holder of a facility row bound again to a row of the same type with a picture card and no third card.
        RowClass facilities = rows.get(2), pictures = new RowClass();
        // The built row reuses the facility row's type, so onCreateViewHolder makes the same kind
        // of holder. It takes content3 and content4 as its first two cards and leaves the third
        // unset.
        pictures.rowNo = "3";
        pictures.rowType = facilities.rowType;
        pictures.content1 = facilities.content3;
        pictures.content2 = facilities.content4;
        assertEquals("pic", pictures.content1.type);
        com.drariren.iranhdm.Adapters.MosaicAdapter adapter = new com.drariren.iranhdm.Adapters.MosaicAdapter(controller.get(), new ArrayList<>(List.of(facilities, pictures)));
        com.drariren.iranhdm.Adapters.MosaicAdapter.MyViewHolder holder = adapter.onCreateViewHolder(new android.widget.FrameLayout(controller.get()), facilities.rowType);
        adapter.onBindViewHolder(holder, 0);
        // Binding one holder to position 0 and then position 1 mimics a recycled view.
        adapter.onBindViewHolder(holder, 1);
        while (shadowOf(controller.get()).getNextStartedActivity() != null) ;
        // Activities already started are drained first, so the null asserted after the click shows
        // the picture card does not keep the facility card's click handler.
        holder.itemView.findViewById(R.id.card1).performClick();
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.card1).getVisibility());
        // With no third card, card3 is INVISIBLE and still keeps its space in the row.
        assertEquals(View.INVISIBLE, holder.itemView.findViewById(R.id.card3).getVisibility());
    }

    @Test
    public void homeHasNoAdminRowForOthers() throws Exception {
        signIn("2");
        HomeFragment home = (HomeFragment) main().getSupportFragmentManager().findFragmentById(R.id.mainFrame);
        List<RowClass> rows = field(home, "jsonMosaic");
        waitFor(() -> rows.size() == 10);
        // Without the admin row, the list runs from row "1" to row "10".
        assertEquals("1", rows.get(0).rowNo);
        assertEquals("10", rows.get(9).rowNo);
    }

    @Test
    public void contentViewShowsTheContentAndCountsViews() throws Exception {
        signIn("2");
        Intent open = intent(ContentViewActivity.class).putExtra("id", "1");
        // Opening content 1 shows a view count of "1", and opening it again shows "2", so the
        // server counts each open.
        ContentViewActivity content = start(ContentViewActivity.class, open);
        waitFor(() -> text(content.getWindow().getDecorView(), R.id.title).equals("افتتاح سالن جدید"));
        assertEquals("1403/09/10", text(content.getWindow().getDecorView(), R.id.contentDate));
        assertEquals("خبر", text(content.getWindow().getDecorView(), R.id.preTitle));
        assertEquals("1", text(content.getWindow().getDecorView(), R.id.viewCount));
        WebView body = content.findViewById(R.id.contentText);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("سالن جدید ورزشی"));
        ContentViewActivity again = start(ContentViewActivity.class, open);
        waitFor(() -> text(again.getWindow().getDecorView(), R.id.viewCount).equals("2"));
    }

    @Test
    public void drawerHeaderRefreshMenuAndLogOut() throws Exception {
        signIn("2");
        MainActivity main = main();
        Fragment nav = main.getSupportFragmentManager().findFragmentById(R.id.navigationDrawerLeftContent);
        NavigationView view = nav.getView().findViewById(R.id.nav_view);
        // The header joins name and family with a space.
        assertEquals("زهرا احمدی", text(view.getHeaderView(0), R.id.nav_header_textView));
        // Changing the server account and resuming the drawer fetches the profile into the
        // session. The header shows the new name only on the next resume, after the fetch has
        // stored it.
        server.account("2").put("name", "زینب").put("avatar", "files/avatar.png");
        nav.onResume();
        waitFor(() -> SessionManager.getName(false).equals("زینب"));
        assertEquals("files/avatar.png", SessionManager.getAvatar(false));
        ((NavigationFragment) nav).onResume();
        assertEquals("زینب احمدی", text(view.getHeaderView(0), R.id.nav_header_textView));

        // The header tap opens profile editing, and each menu item in turn opens its own screen.
        view.getHeaderView(0).findViewById(R.id.nav_header).performClick();
        assertEquals(EditProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        int[] items = {R.id.aboutUs, R.id.contactUs, R.id.hdmCalendar, R.id.newsArchive};
        Class<?>[] screens = {AboutUsActivity.class, ContactUsActivity.class, EventsActivity.class, ArticlesActivity.class};
        for (int i = 0; i < items.length; i++) {
            view.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Log out opens the sign-in screen and finishes the main one; the account id read back
        // afterwards is "00".
        view.getMenu().performIdentifierAction(R.id.logOut, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("00", SessionManager.getAccountId(true));
    }

    @Test
    public void aboutAndContact() throws Exception {
        signIn("2");
        AboutUsActivity about = start(AboutUsActivity.class, null);
        // The about text reaches its WebView asynchronously, so the test waits for loaded data
        // before checking it.
        waitFor(() -> shadowOf((WebView) about.findViewById(R.id.content)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf((WebView) about.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("باشگاه فرهنگی"));
        ContactUsActivity contact = start(ContactUsActivity.class, null);
        // Waits for one filled contact field before reading the phone and address.
        waitFor(() -> text(contact.getWindow().getDecorView(), R.id.assist8).equals("108"));
        assertEquals("021-11111111", text(contact.getWindow().getDecorView(), R.id.tel1));
        assertEquals("تهران، خیابان آزادی", text(contact.getWindow().getDecorView(), R.id.address));
    }

    @Test
    public void eventsFilterSearchPageAndOpen() throws Exception {
        signIn("2");
        EventsActivity events = start(EventsActivity.class, null);
        List<com.drariren.iranhdm.Classes.Event> list = field(events, "eventList");
        java.util.function.Function<Object, String> title = e -> ((com.drariren.iranhdm.Classes.Event) e).title;
        ((Spinner) events.findViewById(R.id.daySpinner)).setSelection(0); settle();
        ((Spinner) events.findViewById(R.id.monthSpinner)).setSelection(0); settle();
        // With day and month cleared to position 0, a search returns at least two events;
        // scrolling the list then fetches a further page, three in all.
        events.findViewById(R.id.search).performClick();
        settle();
        assertTrue(titles(list, title).size() >= 2);
        scrolled(events.findViewById(R.id.todayEvent));
        waitFor(() -> titles(list, title).size() == 3);
        ((Spinner) events.findViewById(R.id.yearSpinner)).setSelection(1361 - 1339); settle();
        waitFor(() -> titles(list, title).equals(java.util.Set.of("سالروز آزادسازی خرمشهر")));
        ((Spinner) events.findViewById(R.id.yearSpinner)).setSelection(0); settle();
        // Only the newest query's reply shows, even when an older one comes later.
        slow.add("getEvent");
        ((EditText) events.findViewById(R.id.searchText)).setText("خرمشهر");
        // Two searches go out while getEvent replies are held back. lateReply delivers them, and
        // only the second query's result may remain.
        events.findViewById(R.id.search).performClick();
        ((EditText) events.findViewById(R.id.searchText)).setText("عملیات");
        events.findViewById(R.id.search).performClick();
        lateReply();
        assertEquals(java.util.Set.of("عملیات والفجر"), titles(list, title));
        // The first row opens the event viewer, which shows the event's date and body.
        View first = item(events.getWindow().getDecorView(), R.id.todayEvent, 0);
        assertEquals("عملیات والفجر", text(first, R.id.name));
        first.findViewById(R.id.name).performClick();
        Intent open = shadowOf(events).getNextStartedActivity();
        EventViewActivity view = start(EventViewActivity.class, open);
        waitFor(() -> text(view.getWindow().getDecorView(), R.id.title).equals("عملیات والفجر"));
        assertEquals("1364/11/20", text(view.getWindow().getDecorView(), R.id.contentDate));
        assertTrue(shadowOf((WebView) view.findViewById(R.id.contentText)).getLastLoadDataWithBaseURL().data.contains("والفجر ۸"));
    }

    @Test
    public void articlesPageAndOpen() throws Exception {
        signIn("2");
        // The first page's layout asks for the next page at once; that page fails, and the next
        // scroll asks for it again.
        slow.add("artilceList");
        ArticlesActivity articles = start(ArticlesActivity.class, null);
        List<?> list = field(articles, "arrayList");
        // Waits until the delayed first-page call has gone out, then marks the next artilceList
        // call to fail, so that the page asked for straight after layout is the one that fails.
        waitFor(() -> !slow.contains("artilceList"));
        failing.add("artilceList");
        // failing empties once the failure has been served, with the first page's two articles in
        // the list.
        waitFor(() -> list.size() == 2 && failing.isEmpty());
        settle();
        // A scroll asks for the failed page again, which brings in the third article.
        scrolled(articles.findViewById(R.id.articleRecycler));
        waitFor(() -> list.size() == 3);
        View first = item(articles.getWindow().getDecorView(), R.id.articleRecycler, 0);
        assertEquals("مسابقه عکاسی", text(first, R.id.title));
        // The article row opens the content viewer with that article's id.
        first.findViewById(R.id.item).performClick();
        Intent open = shadowOf(articles).getNextStartedActivity();
        assertEquals(ContentViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("3", open.getStringExtra("id"));
    }
}
