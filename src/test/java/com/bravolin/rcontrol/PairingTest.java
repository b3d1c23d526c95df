/*
 * Checks the pairing screen. Each test logs in for guest 101 with TV 101-B, opens the pairing
 * drawer entry and waits for the repository's loading flag to drop. It then compares the screen's
 * views with the pairing entries that roomState reports for the room. loginAsRoom101 sets the
 * shared model field, so it must run before any wait on getIsCCPaired. The second test edits
 * fields of the SessionData object read from the model's LiveData and relies on the next pairing
 * using those edited fields.
 */
package com.bravolin.rcontrol;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.bravolin.amara.data.SessionData;
import com.bravolin.rcontrol.ui.login.LoginViewModel;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PairingTest extends AppTest {

    /**
     * Null until loginAsRoom101 runs; the waits on getIsCCPaired read it.
     */
    private LoginViewModel model;

    private SessionData loginAsRoom101() throws InterruptedException {
        // The LoginViewModel is scoped to the activity that login returns, so the test sees the
        // session data and pairing result that the screens use.
        model = new ViewModelProvider(login("https://m.vendor.example/?guest-101&tv=101-B")).get(LoginViewModel.class);
        return model.getSessionData().getValue();
    }

    /** Opens the pairing screen and waits until the pairing has ended. */
    private void openPairing() throws InterruptedException {
        openDrawerItem(R.id.nav_pair_ccast);
        // The loading flag is read while the pairing screen works, so it turning false is the sign
        // that the pairing attempt has ended.
        waitFor(() -> !DataRepository.getInstance(null).getIsLoading().getValue());
    }

    private int shown(int id) {
        // Returns View.VISIBLE, INVISIBLE or GONE for a view of the current activity.
        return controller.get().findViewById(id).getVisibility();
    }

    private String result() {
        return ((TextView) controller.get().findViewById(R.id.pair_result)).getText().toString();
    }

    @Test
    public void pairingSendsSessionCodeAndShowsSuccess() throws Exception {
        SessionData session = loginAsRoom101();
        assertTrue(((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_pair_ccast).isVisible());
        openPairing();
        // Waits until the model holds a pairing result, true or false, before the result text is
        // read.
        waitFor(() -> model.getIsCCPaired().getValue() != null);
        assertEquals(controller.get().getString(R.string.info_ccast),
                ((TextView) controller.get().findViewById(R.id.pair_info)).getText().toString());
        assertEquals(View.VISIBLE, shown(R.id.pair_logo));
        assertEquals(View.VISIBLE, shown(R.id.pair_result));
        assertEquals(controller.get().getString(R.string.pair_cc_success), result());
        assertEquals(View.GONE, shown(R.id.loadingIndicator));
        // The first entry of the room's paired list must carry the session's hashId as its code,
        // with appleTv false and fromMobile true.
        JsonObject paired = roomState().getAsJsonArray("paired").get(0).getAsJsonObject();
        assertEquals(session.hashId, paired.get("code").getAsString());
        assertFalse(paired.get("appleTv").getAsBoolean());
        assertTrue(paired.get("fromMobile").getAsBoolean());
    }

    @Test
    public void noPairingUrlSendsNothingAndRefusedCodeShowsFailure() throws Exception {
        SessionData session = loginAsRoom101();
        // The URL is kept so it can be restored later; with it cleared, the screen shows neither
        // logo nor result, and the loading indicator stays gone.
        String url = session.ccpairingUrl;
        session.ccpairingUrl = null;
        openPairing();
        assertEquals(View.GONE, shown(R.id.loadingIndicator));
        assertEquals(View.INVISIBLE, shown(R.id.pair_result));
        assertEquals(View.INVISIBLE, shown(R.id.pair_logo));

        // Going home and opening pairing again makes the screen run its pairing anew with the
        // changed session fields.
        openDrawerItem(R.id.nav_home);
        session.ccpairingUrl = url;
        session.hashId = "000000";
        openPairing();
        waitFor(() -> model.getIsCCPaired().getValue() != null);
        assertEquals(controller.get().getString(R.string.pair_cc_fail), result());
        assertEquals(View.VISIBLE, shown(R.id.pair_result));
        assertEquals(View.INVISIBLE, shown(R.id.pair_logo));
        assertEquals(View.GONE, shown(R.id.loadingIndicator));
        // A pairing that reports failure leaves the room's paired list empty.
        assertEquals(0, roomState().getAsJsonArray("paired").size());
    }
}
