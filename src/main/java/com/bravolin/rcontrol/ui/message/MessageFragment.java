/*
 * Shows the guest's mail items as a list, driven by the loading flag and the mail item list that
 * MessageViewModel exposes. Each time the list changes, a new MessageItemsAdapter is built. Each
 * row shows a relative date, the message text rendered from HTML, and a read or unread icon,
 * coloured from DataRepository. Tapping an unread row marks it read locally and sends its id
 * through the view model. onCreateView must run first because it creates the view model and the
 * date format that later code uses.
 */
package com.bravolin.rcontrol.ui.message;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bravolin.amara.data.GuestMessageReply;
import com.bravolin.rcontrol.DataRepository;
import com.bravolin.rcontrol.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessageFragment extends Fragment {

    private static final String TAG = "MessageFragment";

    private View loadingIndicator;
    private MessageViewModel messageViewModel;
    private ListView messageListView;
    private MessageItemsAdapter mAdapter;
    private DataRepository repo;
    private SimpleDateFormat xmlDate;

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        repo = DataRepository.getInstance(null);

        // Scoped to this fragment, but its LiveData objects come from DataRepository, so the list
        // and the loading flag show repository state.
        messageViewModel =
                new ViewModelProvider(this).get(MessageViewModel.class);
        View root = inflater.inflate(R.layout.fragment_message, container, false);
        loadingIndicator = root.findViewById(R.id.loadingIndicator);
        messageListView = root.findViewById(R.id.messageList);

        // Built once here so every getView call reuses one parser; the quoted 'Z' only matches a
        // literal Z character, which getView appends to each stored timestamp.
        xmlDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        /* The loading indicator listens to isLoading and
        shows the loading circle while loading*/
        messageViewModel.getIsLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isLoading) {
                // Update the UI
                if (isLoading)
                    loadingIndicator.setVisibility(View.VISIBLE);
                else
                    loadingIndicator.setVisibility(View.GONE);
            }
        });

        /* The message item list uses a custom adapter to display the items fetched by getMessageItems*/
        messageViewModel.getMessageItems().observe(getViewLifecycleOwner(), new Observer<ArrayList<GuestMessageReply.MailItems>>() {
            @Override
            public void onChanged(@Nullable ArrayList<GuestMessageReply.MailItems> data) {
                // Each emission replaces the adapter instead of updating the old one, so the list
                // always shows exactly the latest list.
                setupAdapter(data);
            }
        });

    }

    private void setupAdapter(ArrayList<GuestMessageReply.MailItems> data) {
        mAdapter = new MessageItemsAdapter(getContext(), R.layout.message_received, data);
        messageListView.setAdapter(mAdapter);
    }

    /**
     * Stored as the row's tag so recycled rows skip findViewById, and so the click listener can
     * find the item currently bound to the row.
     */
    private class MessageViewHolder {
        ImageView btMsgNew;
        TextView tvMDate;
        TextView tvMText;
        GuestMessageReply.MailItems mailItem;

    }

    /**
     * Custom list adapter for message items. Each item displays a date and a message text
     */
    private class MessageItemsAdapter extends ArrayAdapter<GuestMessageReply.MailItems> {

        private int resId;
        private String reldate;

        public MessageItemsAdapter(Context context, int resId, ArrayList<GuestMessageReply.MailItems> data) {
            super(context, resId, data);
            this.resId = resId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            MessageViewHolder messageSingle;
            View row = convertView;
            // Inflation, colours and holder setup happen only for a new row; a recycled
            // convertView keeps them and only has its contents rebound below.
            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(resId, parent, false);
                row.setBackgroundColor(repo.getAppTextIconsColor());

                messageSingle = new MessageViewHolder();
                messageSingle.btMsgNew = row.findViewById(R.id.btn_msg_new);
                messageSingle.tvMDate = row.findViewById(R.id.msg_date);
                messageSingle.tvMDate.setTextColor(repo.getAppPrimaryColor());
                messageSingle.tvMText = row.findViewById(R.id.msg_text);
                messageSingle.tvMText.setTextColor(repo.getAppSecondaryTextColor());
                row.setTag(messageSingle);
            } else {
                messageSingle = (MessageViewHolder) row.getTag();
            }
            // Rebinding on every call matters for recycled rows, because the click handler reads
            // the item from the tag rather than from position.
            messageSingle.mailItem = getItem(position);

            try {
                // Appending 'Z' makes the stored value match the pattern; if it still fails to
                // parse, the catch shows the raw string instead.
                Date d = xmlDate.parse(messageSingle.mailItem.mdateTime+'Z');
                // With minute resolution, a message sent five minutes ago reads like "5 minutes
                // ago" rather than a count of seconds.
                reldate = DateUtils.getRelativeTimeSpanString(d.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
            } catch (ParseException e) {
                e.printStackTrace();
                reldate = messageSingle.mailItem.mdateTime;
            }

            messageSingle.tvMDate.setText(reldate);
            // API 24 and later use the flags overload; older versions only offer the
            // single-argument form.
            messageSingle.tvMText.setText(((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    ? Html.fromHtml(messageSingle.mailItem.mtext, Html.FROM_HTML_MODE_COMPACT) :
                    Html.fromHtml(messageSingle.mailItem.mtext)));
            if (messageSingle.mailItem.isNew)
                messageSingle.btMsgNew.setBackgroundResource(R.drawable.message_unread);
            else
                messageSingle.btMsgNew.setBackgroundResource(R.drawable.message_read);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG,"onClick ");
                    GuestMessageReply.MailItems mailItem = ((MessageViewHolder) v.getTag()).mailItem;
                    if (mailItem != null) {
                        // Only unread items change: the flag flips locally, the repository is told
                        // through the view model, and notifyDataSetChanged re-runs getView so the
                        // icon switches to the read drawable. Tapping a read item does nothing.
                        if (mailItem.isNew) {
                            mailItem.isNew = false;
                            messageViewModel.setMessageRead(mailItem.id);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            return row ;
        }


        public GuestMessageReply.MailItems getMailItem(int i) {
            return getItem(i);
        }

    }

}
