/*
 * Checks the guest messages list. After a login and opening the screen from the drawer, it reads
 * rows directly from the ListView's children: the shown date and text, and the read or unread mark
 * identified by the drawable resource its background was made from. Tapping rows is checked to
 * mark them read both on screen and in the counts held by the message view model and the
 * repository.
 */
package com.bravolin.rcontrol;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bravolin.amara.data.GuestMessageReply;
import com.bravolin.rcontrol.ui.message.MessageViewModel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTest {

    private ListView list;

    private void openMessages() throws InterruptedException {
        login("https://m.vendor.example/?guest-101&tv=101-B");
        openDrawerItem(R.id.nav_message);
        list = controller.get().findViewById(R.id.messageList);
        // Rows are read by child index, so the test waits until all three messages are laid out.
        waitFor(() -> list.getChildCount() == 3);
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private int mark(int row) {
        // Robolectric's shadow records the resource the background drawable was created from, so
        // marks are compared by resource id.
        return shadowOf(list.getChildAt(row).findViewById(R.id.btn_msg_new).getBackground()).getCreatedFromResId();
    }

    @Test
    public void messagesListDatesAndMarksAndTapMarksRead() throws Exception {
        openMessages();
        // The view model is scoped to the screen fragment, so the test reaches it through the nav
        // host's primary child fragment.
        Fragment screen = controller.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        MessageViewModel model = new ViewModelProvider(screen).get(MessageViewModel.class);
        // Of three messages, two start unread.
        waitFor(() -> model.getMessagePending().getValue() == 2);
        assertEquals(3, (int) model.getMessageCount().getValue());

        // The stored date is shown as the month's short name, the day and the year.
        assertEquals("Jan 10, 2025", text(0, R.id.msg_date));
        assertEquals("Welcome to Hotel Seeblick! Enjoy your stay.", text(0, R.id.msg_text));
        assertEquals(R.drawable.message_unread, mark(0));
        assertEquals(R.drawable.message_read, mark(2));

        // Tapping row 2, which is already read, changes nothing. Tapping row 0 marks it read,
        // leaving row 1 as the only unread message and the pending count at 1.
        list.getChildAt(2).performClick();
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.message_read, mark(0));
        assertEquals(R.drawable.message_unread, mark(1));
        assertEquals(R.drawable.message_read, mark(2));
        DataRepository repo = DataRepository.getInstance(null);
        waitFor(() -> repo.getMessageCount() != null && repo.getMessagePending().getValue() == 1);
    }

    @Test
    public void unparseableDateShowsAsSent() throws Exception {
        openMessages();
        ((GuestMessageReply.MailItems) list.getItemAtPosition(1)).mdateTime = "11.01.2025 09:30";
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("11.01.2025 09:30", ((TextView) row.findViewById(R.id.msg_date)).getText().toString());
    }
}
