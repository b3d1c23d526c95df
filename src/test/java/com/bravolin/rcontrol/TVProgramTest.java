/*
 * Tests the TV programme list. It covers rows showing order number, name, logo and now/next EPG
 * entries, the by-language order with header rows, channel logos arriving through LiveData and
 * being reused from saved files, and when the repository fetches EPG data again. openProgram logs
 * in for TV 101-B, opens the programme screen and waits for the adapter and five logos, then
 * stores the ListView in the list field that row, sections and the other helpers read. row asks
 * the adapter for a fresh view with no convert view, so it reflects the adapter's current data
 * whatever is on screen. Channel switches are read back from TV 101-B's channel in the room state.
 */
package com.bravolin.rcontrol;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.bravolin.amara.data.ChannelsReply;
import com.bravolin.amara.data.EPGReply;
import com.google.gson.JsonElement;

import org.junit.Test;

import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TVProgramTest extends AppTest {

    private static final String URL = "https://m.vendor.example/?guest-101&tv=101-B";
    /**
     * Logo keys of the six channels in sequential order; the sixth has none and shows the
     * placeholder, which is why openProgram waits for five logos.
     */
    private static final String[] CLOUD_IDS = {"11", "12", "13", "14", "15", null};

    private ListView list;

    private ListView openProgram() throws InterruptedException {
        MainActivity activity = login(URL);
        waitFor(() -> "101-B".equals(Amara.API().getTvNo()));
        openDrawerItem(R.id.nav_tvprogram);
        list = activity.findViewById(R.id.tvChannelsListView);
        waitFor(() -> list.getAdapter() != null && repo().getTvIcons().getValue().size() == 5);
        return list;
    }

    @Test
    public void channelsShowNumberNameLogoAndNowNextAndATapSwitchesTheTv() throws Exception {
        openProgram();
        String[] names = {"1: News 24", "2: Alpen TV", "3: Euro Sport Live", "4: Cine Soleil", "5: Kids Planet", "6: Hotel Info"};
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            int row = i;
            waitFor(() -> text(row(row), R.id.title_next).length() > 0); // binding a row asks for its EPG
            View view = row(i);
            assertEquals(names[i], text(view, R.id.order_text) + text(view, R.id.channel_text));
            ChannelsReply.Program channel = (ChannelsReply.Program) list.getAdapter().getItem(i);
            // The expected now and next entries are the first two events of the channel's EPG,
            // looked up by the channel's guid.
            List<EPGReply.EPGEvent> events = repo().getEPG().getValue().get(channel.guid).eventlist.events;
            assertEquals(events.get(0).title, text(view, R.id.title_now));
            assertEquals(events.get(1).title, text(view, R.id.title_next));
            // Times are compared in the time format that DateFormat gives for the list's context.
            assertEquals(DateFormat.getTimeFormat(list.getContext()).format(events.get(0).startdatetime), text(view, R.id.time_now));
            assertEquals(DateFormat.getTimeFormat(list.getContext()).format(events.get(1).startdatetime), text(view, R.id.time_next));
            ImageView logo = view.findViewById(R.id.channel_icon);
            if (CLOUD_IDS[i] == null) {
                assertEquals(ImageView.ScaleType.CENTER, logo.getScaleType()); // the placeholder
            } else {
                assertSame(repo().getTvIcons().getValue().get(CLOUD_IDS[i]), logo.getDrawable());
            }
        }
        // Each loaded logo is also saved as an app file named by its key.
        assertTrue(Arrays.asList(list.getContext().fileList()).containsAll(Arrays.asList("11", "12", "13", "14", "15")));

        // Clicking position 2, the third channel, must set TV 101-B to channel TV3.
        list.performItemClick(row(2), 2, 2);
        waitFor(() -> tvChannel().equals("TV3"));
    }

    @Test
    public void byLanguageShowsTheDeviceLanguageFirstAndUnspecifiedLast() throws Exception {
        openProgram();
        View sequential = list.getRootView().findViewById(R.id.orderSeqButton);
        View byLanguage = list.getRootView().findViewById(R.id.orderLangButton);
        // The sequential order is active at start, so its button is disabled; each order button
        // disables itself when chosen.
        assertFalse(sequential.isEnabled());
        byLanguage.performClick();
        assertFalse(byLanguage.isEnabled());
        assertTrue(sequential.isEnabled());
        // A channel can sit under several languages (3 and 5 appear under English and German), and
        // channels with no language come last under "unspecified".
        assertEquals("[English: 1 3 5, German: 2 3 5, French: 4, unspecified: 6]", sections());

        list.performItemClick(row(5), 5, 5); // Alpen TV, under German
        waitFor(() -> tvChannel().equals("TV2"));

        Locale device = Locale.getDefault();
        try {
            // Header names and order follow Locale.getDefault(), so with German as the default
            // they are renamed and German comes first; finally restores the default for the tests
            // that follow.
            Locale.setDefault(Locale.GERMAN);
            sequential.performClick();
            // In sequential order there are no header rows, only the six channels.
            assertEquals(6, list.getAdapter().getCount());
            byLanguage.performClick();
            assertEquals("[Deutsch: 2 3 5, Englisch: 1 3 5, Französisch: 4, unspecified: 6]", sections());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void logosAreDrawnWhenTheyArriveAndReusedFromFilesOnTheNextStart() throws Exception {
        openProgram();
        // a logo arriving after the rows were drawn, as the repository hands it over
        Drawable arrived = new ColorDrawable(Color.RED);
        // The map is changed in place and then set again, because observers are notified on
        // setValue.
        HashMap<String, Drawable> logos = repo().getTvIcons().getValue();
        logos.put("11", arrived);
        ((MutableLiveData<HashMap<String, Drawable>>) repo().getTvIcons()).setValue(logos);
        // Lets the main looper deliver the new value and redraw the row before the drawable is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertSame(arrived, ((ImageView) list.getChildAt(0).findViewById(R.id.channel_icon)).getDrawable());

        // a 1x1 picture in the place of channel 11's saved 48x48 logo, then the app is started anew
        try (OutputStream out = list.getContext().openFileOutput("11", 0)) {
            out.write(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0));
        }
        // Destroying the activity, clearing the shared preferences and resetting the app make the
        // next openProgram start from scratch, apart from the saved logo files.
        controller.pause().stop().destroy();
        list.getContext().getSharedPreferences("com.bravolin.rcontrol", 0).edit().clear().commit();
        resetApp();
        openProgram();
        // A width of 1 for logo 11 shows it was read from the rewritten file rather than fetched
        // again.
        assertEquals(1, repo().getTvIcons().getValue().get("11").getIntrinsicWidth());
        assertEquals(48, repo().getTvIcons().getValue().get("12").getIntrinsicWidth());
    }

    @Test
    public void aLogoThatIsNoPictureIsLeftOut() throws Exception {
        // The served logo for channel 13 is replaced by an HTML page, so it decodes to no picture
        // and only four logos end up in the map.
        Files.write(data.resolve("images/logo-13.png"), "<html><body>moved</body></html>".getBytes());
        MainActivity activity = login(URL);
        openDrawerItem(R.id.nav_tvprogram);
        list = activity.findViewById(R.id.tvChannelsListView);
        waitFor(() -> list.getAdapter() != null && repo().getTvIcons().getValue().size() == 4);
        // the web page's reply is in by now
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(repo().getTvIcons().getValue().containsKey("13"));
        // Row 2, the third channel, falls back to the placeholder's CENTER scale type.
        assertEquals(ImageView.ScaleType.CENTER, ((ImageView) row(2).findViewById(R.id.channel_icon)).getScaleType());
    }

    @Test
    public void epgIsFetchedAgainOnlyOnceTheShownProgrammeIsOver() throws Exception {
        login(URL);
        DataRepository repo = repo();
        HashMap<String, EPGReply> epg = repo.getEPG().getValue();
        String[] guids = {"ch-news24", "ch-alpen", "ch-eurosport", "ch-cinesoleil", "ch-kidsplanet"};
        // A first fetch for all five channels, so each has an EPG with status OK before the events
        // are altered.
        for (String guid : guids) repo.updateEPG(guid);
        waitFor(() -> Arrays.stream(guids).allMatch(g -> "OK".equals(epg.get(g).status)));
        long now = System.currentTimeMillis();
        // Alpen: its next programme began a second ago, so the shown one is over. Eurosport: the
        // one event began 30 minutes ago and lasted 20. Cine Soleil: the one event began 30
        // minutes ago and runs 60, so it is still on. Kids Planet: no events. News 24 is left as
        // fetched. Only the three over or empty ones are expected to be fetched again.
        epg.get("ch-alpen").eventlist.events.get(1).startdatetime = new Date(now - 1000);
        epg.get("ch-eurosport").eventlist.events.remove(1);
        epg.get("ch-eurosport").eventlist.events.get(0).startdatetime = new Date(now - 30 * 60000);
        epg.get("ch-eurosport").eventlist.events.get(0).duration = 20;
        epg.get("ch-cinesoleil").eventlist.events.remove(1);
        epg.get("ch-cinesoleil").eventlist.events.get(0).startdatetime = new Date(now - 30 * 60000);
        epg.get("ch-cinesoleil").eventlist.events.get(0).duration = 60;
        epg.get("ch-kidsplanet").eventlist.events.clear();

        List<String> fetched = new ArrayList<>();
        for (String guid : guids) {
            repo.updateEPG(guid);
            // Status CALLING right after updateEPG returns marks a refetch that has started and
            // not yet been answered.
            if (DataRepository.CALLING.equals(epg.get(guid).status)) fetched.add(guid);
        }
        assertEquals(Arrays.asList("ch-alpen", "ch-eurosport", "ch-kidsplanet"), fetched);
        waitFor(() -> fetched.stream().allMatch(g -> "OK".equals(epg.get(g).status)));
        // After the refetch, each of these channels' second event lies after the time taken before
        // the edits.
        for (String guid : fetched) assertTrue(epg.get(guid).eventlist.events.get(1).startdatetime.after(new Date(now)));
    }

    private static DataRepository repo() {
        return DataRepository.getInstance(null);
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Hidden text views count as empty, so missing now/next entries compare as "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The list as "header: ordernos" per section; headers can't be clicked. */
    private String sections() {
        ListAdapter adapter = list.getAdapter();
        List<String> sections = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String items are header rows; each channel row appends its orderno to the last
            // header, so a channel before any header would fail at index -1.
            if (adapter.getItem(i) instanceof String) {
                assertFalse(adapter.isEnabled(i));
                sections.add(((TextView) row(i)).getText() + ":");
            } else {
                int last = sections.size() - 1;
                sections.set(last, sections.get(last) + " " + ((ChannelsReply.Program) adapter.getItem(i)).orderno);
            }
        }
        return sections.toString();
    }

    private String tvChannel() {
        try {
            JsonElement channel = roomState().getAsJsonObject("tvs").getAsJsonObject("101-B").get("channel");
            // A JSON null channel reads as "", so waits for a channel name keep polling.
            return channel.isJsonNull() ? "" : channel.getAsString();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
