/*
 * Drives the app's message service directly with hand-built RemoteMessage data and inspects what
 * Robolectric's notification manager recorded. receive fixes title, text, id and count, varies
 * only the date and pending fields, and asserts that exactly one notification was posted. The
 * first test checks the channel, title, date-prefixed text and badge number, then replays the
 * notification's intent to see it reach the messages screen and not come back after leaving. The
 * second checks fallbacks for an unparsable date and pending count. The third checks that a token
 * set on the login model reaches the room's push list.
 */
package com.bravolin.rcontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.text.format.DateUtils;

import androidx.lifecycle.ViewModelProvider;

import com.bravolin.rcontrol.ui.login.LoginViewModel;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    /**
     * Builds a fresh service instance per call; each test calls it once, so the
     * single-notification assertion holds.
     */
    private Notification receive(String dateTime, String pending) {
        HotelMessageService service = Robolectric.setupService(HotelMessageService.class);
        service.onMessageReceived(new RemoteMessage.Builder("hotel").addData("MTitle", "Housekeeping")
                .addData("MText", "Your towels are on their way").addData("MsgId", "5009")
                .addData("MDateTime", dateTime).addData("MCount", "3").addData("MPending", pending).build());
        List<Notification> all = shadowOf(manager()).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void hotelMessageIsNotifiedAndOpensTheMessagesOnce() throws Exception {
        login("https://m.vendor.example/?guest-101");
        // The activity is torn down first, so the notification is built with no screen open, and
        // opening it has to start the activity again.
        controller.pause().stop().destroy();

        Notification notification = receive("2025-01-10T15:02:00", "2");
        assertNotNull(manager().getNotificationChannel("com.bravolin.rcontrol.message"));
        assertEquals("com.bravolin.rcontrol.message", notification.getChannelId());
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.message_from_your_hotel), notification.extras.getString(Notification.EXTRA_TITLE));
        // The expected text is the MDateTime value parsed in the default time zone, formatted by
        // DateUtils with no flags, then a space and the MText value.
        long sent = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2025-01-10T15:02:00").getTime();
        assertEquals(DateUtils.formatDateTime(app, sent, 0) + " Your towels are on their way",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The badge number comes from MPending ("2"), not from MCount ("3").
        assertEquals(2, notification.number);

        // Starting the saved content intent replays a tap on the notification.
        start(shadowOf(notification.contentIntent).getSavedIntent());
        waitFor(() -> destination() == R.id.nav_message);
        // Back on the home screen the extra is not used again.
        openDrawerItem(R.id.nav_home);
        // Runs pending main-thread work so that a late navigation caused by reusing the intent
        // would already have happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_home, destination());
    }

    @Test
    public void badDateShowsTimeOfReceiptAndBadPendingCountsZero() {
        // The time of receipt is bracketed by formatting the clock before and after, since the
        // minute may change in between; either prefix is accepted.
        String before = DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), System.currentTimeMillis(), 0);
        Notification notification = receive("yesterday", "many");
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        String after = DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), System.currentTimeMillis(), 0);
        assertTrue(text, text.startsWith(before + " ") || text.startsWith(after + " "));
        // The unparsable pending value gives a badge number of zero.
        assertEquals(0, notification.number);
    }

    @Test
    public void firebaseTokenIsRegisteredForTheRoom() throws Exception {
        login("https://m.vendor.example/?guest-101");
        // Robolectric has no Play services: getting the Firebase token fails, which is only logged.
        waitFor(() -> ShadowLog.getLogsForTag("RC-Fragment").stream().anyMatch(l -> l.msg.equals("getInstanceId failed")));
        // The token is set by hand on the activity's LoginViewModel; the test expects it to be
        // registered with os "AND" in the room's push list.
        new ViewModelProvider(controller.get()).get(LoginViewModel.class).setFirebaseToken("fcm-token-1");
        waitFor(() -> {
            try {
                // roomState throws InterruptedException, which the waitFor lambda can't declare,
                // so it is rethrown as an AssertionError.
                return roomState().getAsJsonArray("push").size() == 1;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        JsonObject push = roomState().getAsJsonArray("push").get(0).getAsJsonObject();
        assertEquals("AND", push.get("os").getAsString());
        assertEquals("fcm-token-1", push.get("token").getAsString());
    }
}
