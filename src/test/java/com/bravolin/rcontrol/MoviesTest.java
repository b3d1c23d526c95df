/*
 * Tests the movie grid and detail screen: covers, language choice, prices, ordering on a TV,
 * resuming and billing. Helpers look views up in the current activity on every call, because
 * navigation swaps the fragments that own them. cover finds which cached cover an ImageView shows
 * by comparing drawables with the repository's cover map, and recognises the placeholder by its
 * CENTER scale type. Server state is read back through roomState: the movie on each TV, whether it
 * is paused, and the room's bill.
 */
package com.bravolin.rcontrol;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.bravolin.amara.callback.GetGuestBillCallback;
import com.bravolin.amara.data.GuestBillReply;
import com.bravolin.rcontrol.ui.movies.MoviesViewModel;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MoviesTest extends AppTest {

    /**
     * Logs in as guest-101 with TV 101-B selected.
     */
    private static final String URL = "https://m.vendor.example/?guest-101&tv=101-B";

    private GridView grid() {
        return controller.get().findViewById(R.id.movieGrid);
    }

    private Button button() {
        return controller.get().findViewById(R.id.movieButton);
    }

    private Spinner spinner() {
        return controller.get().findViewById(R.id.languageSpinner);
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /** The order number whose cover a grid element or the details show, or "placeholder". */
    private String cover(View view) {
        ImageView image = view.findViewById(R.id.movie_cover);
        for (Map.Entry<String, Drawable> e : DataRepository.getInstance(null).getCovers().getValue().entrySet()) {
            // A cover counts only when it is the very drawable held in the map and is drawn
            // FIT_XY. A CENTER view is the placeholder, and "?" marks a view in neither state.
            if (e.getValue() == image.getDrawable() && image.getScaleType() == ImageView.ScaleType.FIT_XY) return e.getKey();
        }
        return image.getScaleType() == ImageView.ScaleType.CENTER ? "placeholder" : "?";
    }

    private List<String> gridCovers() {
        List<String> covers = new ArrayList<>();
        // Only laid-out children are read, so the list is as long as the part of the grid that is
        // visible.
        for (int i = 0; i < grid().getChildCount(); i++) covers.add(cover(grid().getChildAt(i)));
        return covers;
    }

    private void openMovies() throws InterruptedException {
        openDrawerItem(R.id.nav_movies);
        // Waits for the first cells so that getChildAt has something to return.
        waitFor(() -> grid().getChildCount() > 0);
    }

    /** Taps the grid's movie at that position and waits for the order button to read buttonText. */
    private void openMovie(int position, String buttonText) throws InterruptedException {
        // Child indices count from the first visible cell. For example, with position 3 first
        // visible, position 3 is child 0.
        int child = position - grid().getFirstVisiblePosition();
        grid().performItemClick(grid().getChildAt(child), position, position);
        // The button text is the sign that the details and price for the movie have loaded.
        waitFor(() -> destination() == R.id.movieFragment && button().getText().toString().equals(buttonText));
    }

    private void back() {
        // Goes through the dispatcher so navigation handles it as a system back press.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
    }

    /** Clicks the order button and answers the confirmation it asks; returns the question. */
    private String orderAndAnswer(int answer) {
        button().performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before answering, because the click closes the dialog.
        String question = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(answer).performClick();
        return question;
    }

    private JsonObject tv(String tvNo) throws InterruptedException {
        // tvs maps each TV number of the room to that TV's state.
        return roomState().getAsJsonObject("tvs").getAsJsonObject(tvNo);
    }

    private String movieOn(String tvNo) throws InterruptedException {
        JsonObject tv = tv(tvNo);
        // A JSON null movie means nothing is playing on that TV.
        return tv.get("movie").isJsonNull() ? null : tv.get("movie").getAsString();
    }

    private void waitForHome() throws InterruptedException {
        // Waiting for loading to end as well makes sure the order's reply has been handled.
        waitFor(() -> destination() == R.id.nav_home && !DataRepository.getInstance(null).getIsLoading().getValue());
    }

    /** The room's bill lines at the stand-in, asked again while it answers "wait". */
    private List<String> bill() throws InterruptedException {
        List<String> lines = new ArrayList<>();
        Amara.API().getBill(new GetGuestBillCallback() {
            @Override
            public void onPostSuccess(GuestBillReply bill) {
                if (!"complete".equals(bill.progress)) {
                    // The same callback object is passed again, so it repeats until progress reads
                    // complete.
                    Amara.API().getBill(this);
                    return;
                }
                // Each line is the item text and its amount joined by a space, followed by one
                // line with the total.
                for (GuestBillReply.BillItems item : bill.billItems) lines.add(item.btext + " " + item.bamount);
                lines.add("total " + bill.totalAmount);
            }
        });
        // lines stays empty until a complete bill has been read, so this also waits through the
        // repeated requests.
        waitFor(() -> !lines.isEmpty());
        return lines;
    }

    @Test
    public void gridShowsEachMovieWithItsCoverSavedToAppFiles() throws Exception {
        login(URL);
        openMovies();
        // The four cells show the covers of their own movies, in grid order.
        waitFor(() -> gridCovers().equals(Arrays.asList("EMS00001001", "EMS00002001", "EMS00003001", "EMS00004001")));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            titles.add(((TextView) grid().getChildAt(i).findViewById(R.id.textViewName)).getText().toString());
        }
        assertEquals(Arrays.asList("Mountain Lake Mystery", "Paper Kites", "Night Harbour", "Der stille Gipfel"), titles);
        // Seven covers in all, the four in the grid plus the other-language ones, and each is also
        // saved under its key in the app's files.
        waitFor(() -> DataRepository.getInstance(null).getCovers().getValue().size() == 7);
        assertTrue(Arrays.asList(controller.get().fileList()).containsAll(Arrays.asList("EMS00001001", "EMS00001002",
                "EMS00002001", "EMS00002002", "EMS00003001", "EMS00003002", "EMS00004001")));
    }

    @Test
    public void savedCoverShowsAtOnceOthersShowThePlaceholderUntilTheyArrive() throws Exception {
        login(URL);
        // Saves the first movie's cover before the grid opens, so it can be shown without a
        // download.
        try (OutputStream out = controller.get().openFileOutput("EMS00001001", 0)) {
            out.write(Files.readAllBytes(Paths.get("stubs/cloud/data/images/cover-EMS00001001.png")));
        }
        // Once the list has arrived, the stand-in answers nothing (its requests wait for its lock)
        // until released, so the covers asked for then can't have arrived.
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            synchronized (cloud) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        new ViewModelProvider(controller.get()).get(MoviesViewModel.class).getMovieList().observeForever(movies -> {
            holder.start();
            try {
                // The main thread is blocked only until the holder owns the server's lock, which
                // happens as soon as it starts.
                held.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        try {
            openMovies();
            waitFor(() -> grid().getChildCount() == 4);
            // Only the saved cover shows; the other three keep the placeholder.
            assertEquals(Arrays.asList("EMS00001001", "placeholder", "placeholder", "placeholder"), gridCovers());
        } finally {
            // Released in finally, so a failed assertion does not leave the server locked for the
            // waits that follow.
            release.countDown();
        }
        waitFor(() -> gridCovers().equals(Arrays.asList("EMS00001001", "EMS00002001", "EMS00003001", "EMS00004001")));
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void returningFromDetailsScrollsTheGridBack() throws Exception {
        login(URL);
        openMovies();
        grid().setSelection(3);
        waitFor(() -> grid().getFirstVisiblePosition() == 3);
        // After returning, the recreated grid must be scrolled back to where it was.
        openMovie(3, "Order for 3.00 EUR");
        back();
        waitFor(() -> destination() == R.id.nav_movies && grid().getChildCount() > 0);
        assertEquals(3, grid().getFirstVisiblePosition());
    }

    @Test
    public void detailsAndPriceFollowTheSelectedLanguage() throws Exception {
        login(URL);
        openMovies();
        // Waits for all covers, so that each language's cover is ready on the detail screen.
        waitFor(() -> DataRepository.getInstance(null).getCovers().getValue().size() == 7);
        openMovie(2, "Order for 7.50 EUR");
        assertEquals("Drama", text(R.id.categoryTextView));
        assertEquals("121", text(R.id.durationTextView));
        assertEquals("Jon Hale, Mira Voss", text(R.id.castTextView));
        Spinner spinner = spinner();
        assertTrue(spinner.isEnabled());
        // The spinner lists English first and German second.
        assertEquals("English", ((TextView) spinner.getAdapter().getView(0, null, spinner).findViewById(R.id.language)).getText());
        assertEquals("German", ((TextView) spinner.getAdapter().getView(1, null, spinner).findViewById(R.id.language)).getText());
        assertEquals("Night Harbour", text(R.id.movieTitleTextView));
        assertEquals("A night at a busy harbour changes three lives.", text(R.id.movieDescriptionTextView));
        assertEquals("EMS00003001", cover(controller.get().findViewById(R.id.nav_host_fragment)));

        // Choosing German disables the order button and turns it grey with a can't-order text,
        // while the title, description and cover switch to German.
        spinner.setSelection(1);
        waitFor(() -> button().getText().toString().equals("This movie cannot be ordered"));
        assertFalse(button().isEnabled());
        assertEquals(0xff888888, button().getCurrentTextColor());
        assertEquals("Nachthafen", text(R.id.movieTitleTextView));
        assertEquals("Eine Nacht im Hafen veraendert drei Leben.", text(R.id.movieDescriptionTextView));
        assertEquals("EMS00003002", cover(controller.get().findViewById(R.id.nav_host_fragment)));

        // back to English: the button is no longer grey
        spinner.setSelection(0);
        waitFor(() -> button().getText().toString().equals("Order for 7.50 EUR"));
        assertEquals(Color.WHITE, button().getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = "de")
    public void theDeviceLanguagesEntryIsSelectedWhereThereIsOne() throws Exception {
        login(URL);
        openMovies();
        openMovie(0, "Order for 4.90 EUR");
        waitFor(() -> text(R.id.movieTitleTextView).equals("Das Geheimnis vom Bergsee"));
        // In a German locale the German entry is preselected, and language names are shown in
        // German.
        assertEquals(1, spinner().getSelectedItemPosition());
        assertEquals("Englisch", ((TextView) spinner().getAdapter().getView(0, null, spinner()).findViewById(R.id.language)).getText());
        back();
        waitFor(() -> destination() == R.id.nav_movies && grid().getChildCount() > 0);
        // Movie 1 is free, so its button reads Watch now and no price is shown.
        openMovie(1, "Watch now");
        waitFor(() -> text(R.id.movieTitleTextView).equals("Paper Kites"));
        back();
        waitFor(() -> destination() == R.id.nav_movies && grid().getChildCount() > 0);
        openMovie(3, "Order for 3.00 EUR");
        // For movie 3 the language spinner is disabled.
        assertFalse(spinner().isEnabled());
    }

    @Test
    public void pricedMovieIsOrderedOnTheSelectedTvAfterYesAndBilled() throws Exception {
        login(URL);
        openMovies();
        openMovie(0, "Order for 4.90 EUR");
        // Answering No leaves the detail screen open and nothing playing on the TV.
        assertEquals("Do you want to buy Mountain Lake Mystery for 4.90 EUR?", orderAndAnswer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(R.id.movieFragment, destination());
        assertNull(movieOn("101-B"));

        // Yes orders the movie on the selected TV 101-B only, returns home with a toast, and adds
        // the price to the room's bill.
        orderAndAnswer(DialogInterface.BUTTON_POSITIVE);
        waitForHome();
        assertEquals("Your movie is starting on the TV", ShadowToast.getTextOfLatestToast());
        assertEquals("EMS00001001", movieOn("101-B"));
        assertNull(movieOn("101"));
        assertTrue(bill().containsAll(Arrays.asList("Mountain Lake Mystery 4.90 EUR", "total 179.60 EUR")));
    }

    // The home screen's TV spinner selects the room's first TV each time it is shown again, so the
    // tests that come back home order on TV 101.
    @Test
    public void freeMovieOrdersAtOnceThenPlaysAndAsksToResumeWhenPaused() throws Exception {
        login("https://m.vendor.example/?guest-101");
        openMovies();
        openMovie(1, "Watch now");
        // A free movie is ordered on the first tap, without a confirmation dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        button().performClick();
        waitForHome();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("EMS00002001", movieOn("101"));

        openMovies();
        // While the movie plays, the button says so and is disabled and grey.
        openMovie(1, "Playing now");
        assertFalse(button().isEnabled());
        assertEquals(0xff888888, button().getCurrentTextColor());

        openDrawerItem(R.id.nav_home);
        controller.get().findViewById(R.id.button_playpause).performClick();
        // Each pass reads the server state again through waitFor, and the test fails after 50
        // passes without a pause.
        for (int i = 0; !tv("101").get("paused").getAsBoolean(); i++) assertTrue(i < 50);
        openMovies();
        openMovie(1, "Resume");
        assertTrue(button().isEnabled());
        // A paused movie asks before resuming, and Yes plays it again.
        assertEquals("Do you want to resume Paper Kites?", orderAndAnswer(DialogInterface.BUTTON_POSITIVE));
        waitForHome();
        assertFalse(tv("101").get("paused").getAsBoolean());
    }

    @Test
    public void boughtMovieNoLongerPlayingResumesAtOnce() throws Exception {
        login("https://m.vendor.example/?guest-101");
        openMovies();
        openMovie(3, "Order for 3.00 EUR");
        orderAndAnswer(DialogInterface.BUTTON_POSITIVE);
        waitForHome();
        Amara.API().switchTV("TV1");
        // Switching the TV to TV1 ends the movie. The loop polls the server until no movie is
        // reported, failing after 50 passes.
        for (int i = 0; movieOn("101") != null; i++) assertTrue(i < 50);

        openMovies();
        grid().performItemClick(grid().getChildAt(3), 3, 3);
        // For a bought movie the price becomes RESUME, so the test waits on that value instead of
        // the button text.
        waitFor(() -> destination() == R.id.movieFragment
                && "RESUME".equals(DataRepository.getInstance(null).getMoviePrice().getValue()));
        int dialogs = ShadowDialog.getShownDialogs().size();
        button().performClick();
        waitForHome();
        // A bought movie that is no longer playing starts again with no dialog, on TV 101.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("EMS00004001", movieOn("101"));
    }
}
