/*
 * Checks the bill screen. After a movie order through the API, opening the bill first shows status
 * "wait" with the loading indicator and an empty list. It then polls until the status is
 * "complete" and lists four items with a total. The time from opening until completion is measured
 * with uptimeMillis and must fall between 2500 and 5000 ms.
 */
package com.bravolin.rcontrol;

import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolin.amara.callback.OrderMovieCallback;
import com.bravolin.amara.data.SimpleReply;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ViewbillTest extends AppTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void billWaitsPollsEveryTwoAndAHalfSecondsThenListsItemsAndTotal() throws Exception {
        login("https://m.vendor.example/?guest-101&tv=101-B");
        // The one-element array lets the anonymous callback hand its reply to the test thread.
        SimpleReply[] ordered = new SimpleReply[1];
        // The ordered movie is the fourth bill line checked at the end.
        Amara.API().orderMovie("EMS00001001", new OrderMovieCallback() {
            @Override
            public void onPostSuccess(SimpleReply reply) {
                ordered[0] = reply;
            }
        });
        waitFor(() -> ordered[0] != null);

        DataRepository repo = DataRepository.getInstance(null);
        long opened = SystemClock.uptimeMillis();
        ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_viewbill, 0);
        waitFor(() -> "wait".equals(repo.getBillStatus().getValue()));
        View indicator = controller.get().findViewById(R.id.loadingIndicator);
        ListView list = controller.get().findViewById(R.id.viewbillListView);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(0, list.getCount());

        // The poll that the first status "loading" scheduled may still be under way.
        waitFor(() -> "complete".equals(repo.getBillStatus().getValue()) && !repo.getIsLoading().getValue());
        long polled = SystemClock.uptimeMillis() - opened;
        // At least 2500 ms means at least one poll interval passed before completion; under 5000
        // ms rules out a second full interval.
        assertTrue("complete after " + polled + " ms", polled >= 2500 && polled < 5000);
        assertEquals(View.GONE, indicator.getVisibility());
        assertEquals("179.60 EUR", ((TextView) controller.get().findViewById(R.id.viewbill_total)).getText().toString());
        assertEquals(4, list.getCount());
        // getView with no convert view builds a fresh row, so the values are read without
        // scrolling the list.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("2025-01-10 Room rate 120.00 EUR",
                text(first, R.id.bdate) + " " + text(first, R.id.btext) + " " + text(first, R.id.bamount));
        View movie = list.getAdapter().getView(3, null, list);
        assertEquals("Mountain Lake Mystery 4.90 EUR", text(movie, R.id.btext) + " " + text(movie, R.id.bamount));
    }
}
