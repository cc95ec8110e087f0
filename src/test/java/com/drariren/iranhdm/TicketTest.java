/*
 * Covers the martyrs tab, and the ticket tab with its name form and cart badge. Also covers
 * facility pages, the monthly booking grid, slot counts and discount input, the cart, and the
 * Persian calendar helpers. call() sends a request through ConnectToNet outside any screen, so
 * accounts and carts can be prepared before an activity starts. Screens are then started and read
 * through their views and private fields, and the intents they start are checked. slow and failing
 * name server calls to delay or fail.
 */
package com.drariren.iranhdm;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.drariren.iranhdm.Classes.CalendarDate;
import com.drariren.iranhdm.Classes.ReserveDate;
import com.drariren.iranhdm.Fragments.ShahidFragment;
import com.drariren.iranhdm.Fragments.TicketFragment;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.JalaliCalendar;
import com.drariren.iranhdm.Tools.PersianCalendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Martyrs, tickets, a facility, buying and the cart. */
public class TicketTest extends AppTestBase {

    /**
     * Sets the method, adds each parameter in the given order, and returns the raw reply for the
     * test to parse as JSON.
     */
    private String call(String method, String... params) {
        ConnectToNet net = new ConnectToNet();
        net.setMethod(method);
        for (String p : params) net.setParametrs(p);
        return net.getResult();
    }

    /**
     * Waits until the main frame holds a fragment of the given type whose view has been created,
     * then returns it.
     */
    private Fragment tab(MainActivity main, Class<?> type) throws Exception {
        waitFor(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.mainFrame))
                && main.getSupportFragmentManager().findFragmentById(R.id.mainFrame).getView() != null);
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
    }

    @Test
    public void martyrsFilterSearchAndOpenWithTheWill() throws Exception {
        signIn("2");
        // The Tab extra 1 opens the martyrs tab.
        MainActivity main = start(MainActivity.class, new Intent(intent(MainActivity.class)).putExtra("Tab", 1));
        Fragment shahid = tab(main, ShahidFragment.class);
        Date today = new Date();
        // Filters start at today's Persian day and month, with no year set.
        assertEquals(PersianCalendar.getPersianDayOfMonth(today), (int) (Integer) field(shahid, "day"));
        assertEquals(PersianCalendar.getPersianMonth(today), (int) (Integer) field(shahid, "month"));
        assertEquals(0, (int) (Integer) field(shahid, "year"));
        List<?> list = field(shahid, "shahidList");
        java.util.function.Function<Object, String> name = m -> ((com.drariren.iranhdm.Classes.Shahid) m).name;
        View root = shahid.getView();
        ((Spinner) root.findViewById(R.id.daySpinner)).setSelection(0); settle();
        ((Spinner) root.findViewById(R.id.monthSpinner)).setSelection(0); settle();
        // With day and month cleared, at least two martyrs are found; a scroll then loads the
        // third.
        root.findViewById(R.id.search).performClick();
        settle();
        assertTrue(titles(list, name).size() >= 2);
        scrolled(root.findViewById(R.id.shahidRecycler));
        waitFor(() -> titles(list, name).size() == 3);
        ((Spinner) root.findViewById(R.id.yearSpinner)).setSelection(1360 - 1359); settle();
        // Here year position p is 1359 + p, so position 1 is 1360 and leaves two martyrs.
        waitFor(() -> titles(list, name).equals(java.util.Set.of("شهید محمد جهان آرا", "شهید مصطفی چمران")));
        // Only the newest search's reply shows, even when an older one comes later.
        slow.add("shahidList");
        ((EditText) root.findViewById(R.id.searchText)).setText("جهان");
        root.findViewById(R.id.search).performClick();
        ((EditText) root.findViewById(R.id.searchText)).setText("چمران");
        root.findViewById(R.id.search).performClick();
        // Delayed replies to two searches arrive late, and only the second search's single match
        // may remain.
        lateReply();
        assertEquals(java.util.Set.of("شهید مصطفی چمران"), titles(list, name));

        // The first row's picture opens the martyr viewer, which shows dates, place, biography and
        // will.
        item(root, R.id.shahidRecycler, 0).findViewById(R.id.pic).performClick();
        ShahidViewActivity view = start(ShahidViewActivity.class, shadowOf(main).getNextStartedActivity());
        waitFor(() -> text(view.getWindow().getDecorView(), R.id.name).equals("شهید مصطفی چمران"));
        assertEquals("1311/01/17", text(view.getWindow().getDecorView(), R.id.bDate));
        assertEquals("دهلاویه", text(view.getWindow().getDecorView(), R.id.shPlace));
        assertTrue(shadowOf((WebView) view.findViewById(R.id.bio)).getLastLoadDataWithBaseURL().data.contains("دانشمند"));
        assertTrue(shadowOf((WebView) view.findViewById(R.id.vasiat)).getLastLoadDataWithBaseURL().data.contains("خدایا سپاس"));
    }

    @Test
    public void ticketTabAsksTheNameThenShowsFacilitiesAndTheCart() throws Exception {
        // An account new from getCode has no name, so the ticket tab (Tab 3) shows the name form
        // first.
        String id = new JSONObject(call("getCode", "09350000000")).getString("id");
        signIn(id);
        Intent onTickets = new Intent(intent(MainActivity.class)).putExtra("Tab", 3);
        MainActivity main = start(MainActivity.class, onTickets);
        View form = tab(main, TicketFragment.class).getView();
        settle();
        ((EditText) form.findViewById(R.id.name)).setText("رضا");
        form.findViewById(R.id.commit).performClick();
        // A name without a family is refused with completeNameFamily.
        assertEquals(main.getString(R.string.completeNameFamily), toast());
        ((EditText) form.findViewById(R.id.family)).setText("کریمی");
        form.findViewById(R.id.commit).performClick();
        // Saving both names restarts the main activity on tab 3 and stores the name on the server.
        Intent again = waitStarted(main, MainActivity.class);
        assertEquals(3, again.getIntExtra("Tab", 0));
        assertEquals("رضا", server.account(id).getString("name"));

        MainActivity next = start(MainActivity.class, again);
        View tickets = tab(next, TicketFragment.class).getView();
        assertNotNull(tickets.findViewById(R.id.backet));
        // With a name set, the tab shows the basket and two facilities; with an empty cart, the
        // count badge is gone.
        waitFor(() -> count(tickets, R.id.facilityRecycler) == 2);
        idle(500);
        assertEquals(View.GONE, tickets.findViewById(R.id.bCount).getVisibility());
        tickets.findViewById(R.id.backet).performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        // A facility card passes its name on to the facility screen.
        item(tickets, R.id.facilityRecycler, 0).findViewById(R.id.cardView).performClick();
        Intent facility = shadowOf(next).getNextStartedActivity();
        assertEquals(FacilityView.class.getName(), facility.getComponent().getClassName());
        assertEquals("استخر", facility.getStringExtra("name"));

        // A day in 1500 lies ahead of today, so its first slot can be booked. Adding it through
        // the server makes the badge read "1" on the next start.
        long day = PersianCalendar.getGregorianCalendar(1500, 1, 1).getTimeInMillis();
        String slot = new JSONObject(call("getReserveHour", id, "1", "" + day)).getJSONArray("contents").getJSONObject(0).getString("timestamp");
        call("v2/addToCart", id, "1", slot, "2", "0", "0");
        MainActivity withCart = start(MainActivity.class, again);
        View badge = tab(withCart, TicketFragment.class).getView().findViewById(R.id.bCount);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", text(badge, R.id.bCount));
    }

    @Test
    public void facilityFromHomeCarriesItsNameToBuying() throws Exception {
        signIn("2");
        FacilityView view = start(FacilityView.class, new Intent(intent(FacilityView.class)).putExtra("id", "1"));
        // Facility 1 offers buying and passes its id and name to the purchase screen; facility 2
        // hides the buy button.
        waitFor(() -> text(view.getWindow().getDecorView(), R.id.title).equals("استخر"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.buyBtn).getVisibility());
        assertTrue(shadowOf((WebView) view.findViewById(R.id.contentText)).getLastLoadDataWithBaseURL().data.contains("استخر سرپوشیده"));
        view.findViewById(R.id.buyBtn).performClick();
        Intent buy = shadowOf(view).getNextStartedActivity();
        assertEquals(BuyTicketActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("1", buy.getStringExtra("id"));
        assertEquals("استخر", buy.getStringExtra("name"));

        FacilityView gym = start(FacilityView.class, new Intent(intent(FacilityView.class)).putExtra("id", "2"));
        waitFor(() -> text(gym.getWindow().getDecorView(), R.id.title).equals("سالن بدنسازی"));
        assertEquals(View.GONE, gym.findViewById(R.id.buyBtn).getVisibility());
    }

    @Test
    public void monthGridMarksTodayAndDisablesPastDays() throws Exception {
        signIn("2");
        BuyTicketActivity buy = start(BuyTicketActivity.class, new Intent(intent(BuyTicketActivity.class)).putExtra("id", "1").putExtra("name", "استخر"));
        List<CalendarDate> days = field(buy, "days");
        Date now = new Date();
        int year = PersianCalendar.getPersianYear(now), month = PersianCalendar.getPersianMonth(now), today = PersianCalendar.getPersianDayOfMonth(now);
        // Persian months 1 to 6 have 31 days and 7 to 11 have 30; the twelfth has 30 in a leap
        // year and 29 otherwise.
        int length = month < 7 ? 31 : month < 12 ? 30 : JalaliCalendar.isLeepYear(year) ? 30 : 29;
        Calendar first = PersianCalendar.getGregorianCalendar(year, month, 1);
        Calendar last = PersianCalendar.getGregorianCalendar(year, month, length);
        // Calendar.DAY_OF_WEEK runs from Sunday 1 to Saturday 7. A month starting on Saturday gets
        // no leading blanks; otherwise the number itself gives the blanks, so a Tuesday start (3)
        // gets three.
        int leading = first.get(Calendar.DAY_OF_WEEK) < 7 ? first.get(Calendar.DAY_OF_WEEK) : 0;
        // Trailing blanks pad to Friday (6), so a month ending on a Wednesday (4) gets two.
        int trailing = Math.max(0, 6 - last.get(Calendar.DAY_OF_WEEK));
        assertEquals(leading + length + trailing, days.size());
        for (int i = 0; i < days.size(); i++) {
            CalendarDate d = days.get(i);
            // Blank cells carry no day. The others hold their day number, are disabled before
            // today, and today is both marked and selected.
            if (i < leading || i >= leading + length) {
                assertFalse(d.havDay);
                continue;
            }
            int n = i - leading + 1;
            assertEquals(n, d.dateKey);
            assertEquals(n < today, d.disable);
            assertEquals(n == today, d.toDay);
            assertEquals(n == today, d.selected);
        }
        assertEquals("استخر", text(buy.getWindow().getDecorView(), R.id.facilityName));
    }

    @Test
    public void leapYearsAndPersianDates() {
        // 1399 and 1403 are leap years; 1400 and 1404 are not.
        assertTrue(JalaliCalendar.isLeepYear(1399));
        assertTrue(JalaliCalendar.isLeepYear(1403));
        assertFalse(JalaliCalendar.isLeepYear(1400));
        assertFalse(JalaliCalendar.isLeepYear(1404));
        // Persian 1403/1/1 falls on 2024-03-20; Calendar months count from 0, hence the +1.
        Calendar nowruz = PersianCalendar.getGregorianCalendar(1403, 1, 1);
        assertEquals("2024-3-20", nowruz.get(Calendar.YEAR) + "-" + (nowruz.get(Calendar.MONTH) + 1) + "-" + nowruz.get(Calendar.DAY_OF_MONTH));
        // The 30th of the last month exists in the leap year 1399, and the following day is
        // 1400/01/01.
        Calendar esfand30 = PersianCalendar.getGregorianCalendar(1399, 12, 30);
        assertEquals("1399/12/30", PersianCalendar.getPersianDate(esfand30.getTime()));
        esfand30.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals("1400/01/01", PersianCalendar.getPersianDate(esfand30.getTime()));
        // Month 7 of 1403 has 30 days, so the gap from its first day to the first of month 8 is
        // 30.
        assertEquals(30, PersianCalendar.getdifference(PersianCalendar.getGregorianCalendar(1403, 7, 1).getTime(), PersianCalendar.getGregorianCalendar(1403, 8, 1).getTime()));
    }

    @Test
    public void buyingKeepsTheCountInRangeAndNeedsTheDiscountInput() throws Exception {
        signIn("2");
        BuyTicketActivity buy = start(BuyTicketActivity.class, new Intent(intent(BuyTicketActivity.class)).putExtra("id", "1").putExtra("name", "استخر"));
        List<ReserveDate> slots = field(buy, "reserveDates");
        // Today's two slots load on start.
        waitFor(() -> slots.size() == 2);
        List<CalendarDate> days = field(buy, "days");
        // Two days tapped one after the other show the second day's slots alone.
        CalendarDate today = days.stream().filter(d -> d.toDay).findFirst().get();
        // With getReserveHour delayed, the last open day and then today are tapped, and the
        // adapter is notified at once. After the late replies only today's slots remain, all
        // earlier than today's start plus one day (86,400,000 ms).
        slow.add("getReserveHour");
        buy.SelectDay(days.stream().filter(d -> d.havDay && !d.disable).reduce((a, b) -> b).get());
        assertTrue(((android.support.v7.widget.RecyclerView) buy.findViewById(R.id.timeRecycler)).hasPendingAdapterUpdates());
        buy.SelectDay(today);
        lateReply();
        assertEquals(2, slots.size());
        assertTrue(slots.get(1).timestamp < today.unix + 86_400_000L);
        CalendarDate other = null;
        for (CalendarDate d : days) if (d.havDay && !d.disable && !d.toDay) other = d;
        // If another open day exists, selecting it marks it and loads slots from that day onward.
        if (other != null) {
            buy.SelectDay(other);
            assertTrue(other.selected);
            waitFor(() -> slots.size() == 2 && slots.get(0).timestamp >= days.get(days.indexOf(days.stream().filter(d -> d.selected).findFirst().get())).unix);
        }
        // Tapping the second slot shows its count box.
        View small = item(buy.getWindow().getDecorView(), R.id.timeRecycler, 1);
        small.findViewById(R.id.cardView).performClick();
        idle(100);
        View chosen = item(buy.getWindow().getDecorView(), R.id.timeRecycler, 1);
        assertEquals(View.VISIBLE, chosen.findViewById(R.id.countBox).getVisibility());
        // Five adds stop at 3 and five removes stop at 1, so the count stays in that range; one
        // more add leaves 2.
        for (int i = 0; i < 5; i++) chosen.findViewById(R.id.addCount).performClick();
        assertEquals("3", text(chosen, R.id.itemCount));
        for (int i = 0; i < 5; i++) chosen.findViewById(R.id.removeCount).performClick();
        assertEquals("1", text(chosen, R.id.itemCount));
        chosen.findViewById(R.id.addCount).performClick();

        // The add-to-cart dialog loads three types. Type 1 shows a discount input, which must be
        // filled before accept opens the cart.
        buy.findViewById(R.id.addToCartParent).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        assertTrue(add.isShowing());
        Spinner types = add.findViewById(R.id.types);
        waitFor(() -> types.getAdapter().getCount() == 3);
        types.setSelection(1); settle();
        idle(100);
        assertEquals(View.VISIBLE, add.findViewById(R.id.inputDiscount).getVisibility());
        add.findViewById(R.id.accept).performClick();
        assertEquals(buy.getString(R.string.enterData), toast());
        ((EditText) add.findViewById(R.id.inputDiscount)).setText("12345");
        add.findViewById(R.id.accept).performClick();
        waitStarted(buy, CartActivity.class);
        // Slots loaded again show each selected slot's own count, on whichever row view they land.
        buy.SelectDay(days.stream().filter(d -> d.selected).findFirst().get());
        waitFor(() -> slots.size() == 2 && !slots.get(1).selected);
        for (int k = 0; k < 2; k++) {
            item(buy.getWindow().getDecorView(), R.id.timeRecycler, k).findViewById(R.id.cardView).performClick();
            idle(100);
            assertEquals("1", text(item(buy.getWindow().getDecorView(), R.id.timeRecycler, k), R.id.itemCount));
        }
        long at = slots.get(1).timestamp;
        // The slot bought with a count of 2 now has 1 place left on the server.
        JSONObject left = new JSONObject(call("getReserveHour", "2", "1", "" + at)).getJSONArray("contents").getJSONObject(1);
        assertEquals(1, left.getInt("remindCount"));
    }

    @Test
    public void cartTotalsDeleteAndPayment() throws Exception {
        signIn("2");
        long day = PersianCalendar.getGregorianCalendar(1500, 1, 1).getTimeInMillis();
        String slot = new JSONObject(call("getReserveHour", "2", "1", "" + day)).getJSONArray("contents").getJSONObject(0).getString("timestamp");
        // Two entries for the same slot on a day in 1500 are added through the server before the
        // cart opens.
        call("v2/addToCart", "2", "1", slot, "2", "1", "999");
        call("v2/addToCart", "2", "1", slot, "1", "0", "0");
        CartActivity cart = start(CartActivity.class, null);
        View root = cart.getWindow().getDecorView();
        waitFor(() -> count(root, R.id.cartRecycler) == 2);
        // The first row costs 50,000 toman, and the cart totals 100,000 with 50,000 of discount.
        assertEquals("50,000 تومان", text(item(root, R.id.cartRecycler, 0), R.id.price));
        assertEquals("100,000 تومان", text(root, R.id.totCost));
        assertEquals("مجموع تخفیف: 50,000 تومان", text(root, R.id.totDiscount));

        // Payment opens the gateway by a URL that carries the token and the merchant id.
        cart.findViewById(R.id.payCost).performClick();
        Intent portal = waitStarted(cart, null);
        assertTrue(portal.getDataString().contains("token=BP1002-1000000-"));
        assertTrue(portal.getDataString().endsWith("&mId=IRANHDM-TEST"));

        // Each delete is confirmed in a dialog. After both deletes, the empty-cart view shows and
        // the button bar is hidden.
        item(root, R.id.cartRecycler, 1).findViewById(R.id.delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.delete).performClick();
        waitFor(() -> !confirm.isShowing() && count(root, R.id.cartRecycler) == 1);
        item(root, R.id.cartRecycler, 0).findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        waitFor(() -> root.findViewById(R.id.noCart).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(R.id.btnParent).getVisibility());

        // Returning to facilities opens the main activity on the ticket tab.
        cart.findViewById(R.id.returnFacility).performClick();
        Intent back = shadowOf(cart).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(3, back.getIntExtra("Tab", 0));
    }
}
