/*
 * Exercises the remote-control pads. Key presses are checked against the key codes recorded per TV
 * in the room state, and swipes and tab buttons against the child the RCViewSwitcher displays.
 * keys walks the view tree and collects each view whose tag is a String, and that tag is taken as
 * the code its click sends. keysOf reads back what arrived for one TV. swipe builds a touch
 * sequence of down, five moves and up, so the gesture handling sees a whole drag.
 */
package com.bravolin.rcontrol;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.lifecycle.ViewModelProvider;

import com.bravolin.rcontrol.ui.login.LoginViewModel;
import com.bravolin.rcontrol.utils.RCViewSwitcher;
import com.google.gson.JsonElement;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RemoteControlTest extends AppTest {

    /**
     * The tv parameter selects 101-B at login; the spinner also lists the room's TV 101.
     */
    private static final String URL = "https://m.vendor.example/?guest-101&tv=101-B";

    @Test
    public void keysGoToTheTvOfTheUrlThenToTheOneChosenInTheSpinner() throws Exception {
        MainActivity activity = login(URL);
        Spinner tvs = activity.findViewById(R.id.tv_select_spinner);
        // Keys are pressed only once the API targets the TV from the URL, so that none go to TV
        // 101.
        waitFor(() -> "101-B".equals(Amara.API().getTvNo()));
        assertEquals(Arrays.asList("101", "101-B"), Arrays.asList(tvs.getItemAtPosition(0), tvs.getItemAtPosition(1)));
        assertEquals("101-B", tvs.getSelectedItem());

        List<String> sent = new ArrayList<>();
        for (View key : keys(activity.findViewById(R.id.remote_switcher), new ArrayList<>())) {
            key.performClick();
            sent.add((String) key.getTag());
        }
        assertEquals(27, sent.size()); // 26 keys and OK
        // Sorted because keysOf returns a sorted list and the presses may arrive in any order.
        Collections.sort(sent);
        waitFor(() -> keysOf("101-B").size() == 27);
        assertEquals(sent, keysOf("101-B"));
        assertEquals(0, keysOf("101").size());

        // Choosing position 0 switches the API target to 101; a single OK press must then show up
        // under that TV only.
        tvs.setSelection(0);
        waitFor(() -> "101".equals(Amara.API().getTvNo()));
        activity.findViewById(R.id.button_ok).performClick();
        waitFor(() -> keysOf("101").size() == 1);
        assertEquals(Collections.singletonList("OK"), keysOf("101"));
    }

    @Test
    public void swipesAndTabsShowEachPadOnceAlsoAfterAResume() throws Exception {
        MainActivity activity = login(URL);
        RCViewSwitcher pads = activity.findViewById(R.id.remote_switcher);
        View basic = activity.findViewById(R.id.switchBasicLayout);
        View advanced = activity.findViewById(R.id.switchAdvancedLayout);
        // up drags from y 250 to 30 and down from 30 to 250; the ninth step's 25-pixel drag from
        // 250 to 225 is expected to leave the pad as it was.
        Runnable up = () -> swipe(pads, 250, 30), down = () -> swipe(pads, 30, 250);
        Runnable[] steps = {up, up, down, down, advanced::performClick, advanced::performClick,
                basic::performClick, basic::performClick, () -> swipe(pads, 250, 225), up};
        // Expected displayed child after each step, 0 being the basic pad and 1 the advanced:
        // repeating a swipe or a tab in the same direction leaves the pad unchanged.
        int[] shown = {1, 1, 0, 0, 1, 1, 0, 0, 0, 1};
        for (int i = 0; i < steps.length; i++) {
            steps[i].run();
            assertEquals("step " + i, shown[i], pads.getDisplayedChild());
        }

        // the re-login of every resume leaves the advanced pad showing, and uses no extra again
        AtomicInteger logins = new AtomicInteger();
        // observeForever is also called at once with the token already held from the first login,
        // so a count of two means one re-login after the resume.
        new ViewModelProvider(activity).get(LoginViewModel.class).getToken().observeForever(t -> logins.incrementAndGet());
        controller.pause().resume();
        waitFor(() -> logins.get() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        // After the resume the spinner selection is expected to be back on TV 101.
        assertEquals("101", ((Spinner) activity.findViewById(R.id.tv_select_spinner)).getSelectedItem());
        up.run();
        assertEquals(1, pads.getDisplayedChild());
        down.run();
        assertEquals(0, pads.getDisplayedChild());
    }

    private static List<View> keys(View view, List<View> found) {
        // Depth-first walk; a ViewGroup whose own tag is a String is added as well as its
        // children.
        if (view.getTag() instanceof String) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) keys(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** The key codes the stand-in has recorded for a TV of the room, sorted. */
    private List<String> keysOf(String tv) {
        List<String> keys = new ArrayList<>();
        try {
            // Needs a tvs object with an entry for the TV holding a keys array; if the entry is
            // missing, the call on its null result throws a NullPointerException.
            for (JsonElement key : roomState().getAsJsonObject("tvs").getAsJsonObject(tv).getAsJsonArray("keys")) {
                keys.add(key.getAsString());
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        Collections.sort(keys);
        return keys;
    }

    /** A 60 ms vertical drag on the pads, from y1 to y2. */
    private static void swipe(View view, float y1, float y2) {
        // All events share downTime t at x 160; the moves come at 10 ms steps and cover one to
        // five sixths of the distance. For example, 250 to 30 passes y of about 213, 177, 140, 103
        // and 67 before the up at 30 after 60 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, y1, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 160, y1 + (y2 - y1) * i / 6, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 160, y2, 0));
    }
}
