/*
 * Drives AmaraAPI directly against the test server: it checks isLoggedIn before any login, logs in
 * with a guest token, reads and changes the session's TV, and fetches the full programme guide.
 * Each callback stores its result in a one-element array, and the test then polls that array with
 * waitFor.
 */
package com.bravolin.rcontrol;

import com.bravolin.amara.AmaraAPI;
import com.bravolin.amara.callback.AsyncCallback;
import com.bravolin.amara.callback.GetEPGallCallback;
import com.bravolin.amara.callback.PairRoomCallback;
import com.bravolin.amara.data.EPGReply;
import com.bravolin.amara.data.EPGallReply;
import com.bravolin.amara.data.LoginResult;
import com.bravolin.amara.data.RequestReply;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The library's public calls through AmaraAPI, those the screens don't use included. */
public class AmaraApiTest extends AppTest {

    @Test
    public void publicCallsFollowTheSession() throws Exception {
        AmaraAPI api = Amara.API();
        // A one-element array lets the anonymous callback hand back its result, because inner
        // classes may capture only effectively final locals.
        RequestReply[] before = new RequestReply[1];
        api.isLoggedIn(new AsyncCallback() {
            @Override
            public void onPostSuccess(RequestReply reply) {
                before[0] = reply;
            }
        });
        // Before a login the default reply comes at once.
        assertNotNull(before[0]);
        assertEquals("", before[0].reply);

        LoginResult[] login = new LoginResult[1];
        api.login("guest-101", new PairRoomCallback() {
            @Override
            public void onPostSuccess(LoginResult result) {
                login[0] = result;
            }
        });
        // The login reply arrives on another thread, so the test runs the main looper until the
        // result has been stored.
        waitFor(() -> login[0] != null);
        assertEquals("OK", login[0].resultCode);
        // For guest-101 the session is room 101, and the current TV starts as the first entry of
        // the comma-separated TV list.
        assertEquals("101", api.getRoomNo());
        assertEquals("101", api.getTvNo());
        assertEquals("101,101-B", api.getTvList());
        api.setTvNo("101-B");
        assertEquals("101-B", api.getTvNo());
        // Changing the selected TV leaves the room the server reports unchanged.
        assertEquals("101", roomState().get("room").getAsString());

        EPGallReply[] epg = new EPGallReply[1];
        api.getEPGall(new GetEPGallCallback() {
            @Override
            public void onPostSuccess(EPGallReply reply) {
                epg[0] = reply;
            }
        });
        waitFor(() -> epg[0] != null);
        // Six channels, each with two events, and the first event of each has a start time.
        assertEquals(6, epg[0].Program.size());
        for (EPGReply channel : epg[0].Program) {
            assertEquals(channel.guid, 2, channel.eventlist.events.size());
            assertNotNull(channel.eventlist.events.get(0).startdatetime);
        }
    }
}
