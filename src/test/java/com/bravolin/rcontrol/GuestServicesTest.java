/*
 * Exercises the guest services grid in a German locale. Each test logs in with guest-101 on TV
 * 101-B, opens the grid from the drawer, reads cells by building fresh views from the grid's
 * adapter, and orders services through their confirmation dialogs. Results are checked on screen
 * (titles, icons, toasts, destination) and at the server, whose order list is read back through
 * roomState. openGuestServices sets the grid field, so it must run before cell, title or
 * orderWithConfirm.
 */
package com.bravolin.rcontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.nio.file.Files;
import java.time.Duration;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The de qualifier sets the device language, which the service titles, dialog texts and each
 * order's lang field follow.
 */
@Config(qualifiers = "de")
public class GuestServicesTest extends AppTest {

    private GridView grid;

    private void openGuestServices() throws InterruptedException {
        openDrawerItem(R.id.nav_guestservice);
        grid = controller.get().findViewById(R.id.buttonGrid);
    }

    /**
     * Building a new view, with nothing recycled, reflects the adapter's current data even before
     * the grid has redrawn.
     */
    private View cell(int i) {
        return grid.getAdapter().getView(i, null, grid);
    }

    private String title(int i) {
        return ((TextView) cell(i).findViewById(R.id.service_text)).getText().toString();
    }

    /** Taps a service and presses Confirm in the dialog it opens (with this text if it has a text field). */
    private AlertDialog orderWithConfirm(int i, String text) {
        // Clicks the grid's child i, so service i must be laid out. The dialog it opens is taken
        // as the latest one shown.
        grid.performItemClick(grid.getChildAt(i), i, i);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) ((EditText) dialog.findViewById(R.id.etUserInput)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main thread's pending work so the click's navigation and toast are in place
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The stand-in's order of this service, after the app's order request has been answered. */
    private JsonObject orderAtCloud(int id) throws InterruptedException {
        // Waiting for loading to end makes sure the order reply has arrived before the server's
        // state is read. An id with no order gives null.
        waitFor(() -> !DataRepository.getInstance(null).getIsLoading().getValue());
        for (JsonElement o : roomState().getAsJsonArray("orders")) {
            if (o.getAsJsonObject().get("id").getAsInt() == id) return o.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void servicesInDeviceLanguageWithIconsOrderedAfterConfirmThenUnderway() throws Exception {
        login("https://m.vendor.example/?guest-101&tv=101-B");
        openGuestServices();
        // Five services with German titles. Index 2 is the service whose dialog has a text field.
        assertEquals(5, grid.getCount());
        assertEquals("Extra Handtuecher", title(0));
        assertEquals("Weckruf", title(2));
        // Icons load after the titles, so the test waits until all five are in the repository.
        waitFor(() -> DataRepository.getInstance(null).getGsIcons().getValue().size() == 5);
        // The first icon is shown as a bitmap and the second as a picture drawable, so both kinds
        // of image are handled.
        assertTrue(((ImageView) cell(0).findViewById(R.id.service_icon)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) cell(1).findViewById(R.id.service_icon)).getDrawable() instanceof PictureDrawable);

        // Service 0 has no text field. Confirming sends the order, returns home and shows a toast.
        AlertDialog confirm = orderWithConfirm(0, null);
        assertEquals("Frische Handtuecher auf Ihr Zimmer.", shadowOf(confirm).getMessage().toString());
        assertEquals(R.id.nav_home, destination());
        assertEquals(controller.get().getString(R.string.guestservice_order_sent), ShadowToast.getTextOfLatestToast());
        // The service at index 0 is order id 1 at the server. It carries the device language and a
        // JSON null message.
        JsonObject order = orderAtCloud(1);
        assertEquals("de", order.get("lang").getAsString());
        assertTrue(order.get("message").isJsonNull());

        openGuestServices();
        // Once ordered, the title gets a second line saying the order is underway and how long ago
        // it was placed.
        assertEquals("Extra Handtuecher\nOrder underway Vor 0 Minuten", title(0));
        int dialogs = ShadowDialog.getShownDialogs().size();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Tapping an underway service opens no new dialog and only shows a toast.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(controller.get().getString(R.string.guestservice_order_underway), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anIconThatIsNoPictureIsLeftOut() throws Exception {
        // Replaces the taxi icon in this test's copy of the server data with HTML, so the app
        // receives a reply that is not an image.
        Files.write(data.resolve("images/taxi.png"), "<html><body>moved</body></html>".getBytes());
        login("https://m.vendor.example/?guest-101&tv=101-B");
        openGuestServices();
        waitFor(() -> DataRepository.getInstance(null).getGsIcons().getValue().size() == 4);
        // the web page's reply is in by now
        Thread.sleep(300);
        // Four icons load, and after the extra wait taxi.png is still missing while its cell keeps
        // the title Taxi.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(DataRepository.getInstance(null).getGsIcons().getValue().containsKey("taxi.png"));
        assertEquals("Taxi", title(4));
    }

    @Test
    public void guestMessageServiceSendsNothingWithoutTextAndTheTextWithTheOrder() throws Exception {
        login("https://m.vendor.example/?guest-101&tv=101-B");
        openGuestServices();
        // Confirming with empty text keeps the app on the services screen, shows a toast and sends
        // no order, so id 3 is absent.
        orderWithConfirm(2, "");
        assertEquals(R.id.nav_guestservice, destination());
        assertEquals(controller.get().getString(R.string.guestservice_no_message), ShadowToast.getTextOfLatestToast());
        assertEquals(null, orderAtCloud(3));

        // With text, the order goes through and the server stores the text as its message.
        orderWithConfirm(2, "Um 6:30 bitte");
        assertEquals(R.id.nav_home, destination());
        assertEquals("Um 6:30 bitte", orderAtCloud(3).get("message").getAsString());
    }
}
