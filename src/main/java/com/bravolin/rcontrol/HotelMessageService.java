/*
 * Turns Firebase Cloud Messaging pushes from the hotel into a tray notification that opens the
 * mail screen. onMessageReceived reads string fields from the data payload and falls back to
 * defaults for a missing or malformed time or pending count. It passes them to sendNotification,
 * which builds a high-priority big-text notification. Every notification is posted under one fixed
 * id. A new token is only logged.
 */
package com.bravolin.rcontrol;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class HotelMessageService extends FirebaseMessagingService {
    private static final String TAG = "HotelMessageService";
    public static final int NOTIFICATION_ID = R.id.messageList;
    /**
     * On Android 8 and later a notification is shown only if a channel with this id has been
     * registered.
     */
    public static final String CHANNEL_ID = "com.bravolin.rcontrol.message";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("NEW_TOKEN", s);
    }

    /* We handle the message from hotel  */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        /* we need to handle
            MTitle (Present A Title String)
            MText  (This should be the message)
            MsgId  (the string that marks the history item)
            MDateTime
            MCount
            MPending
        * */
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // A message whose data map is empty posts no notification.
            Map<String, String> data = remoteMessage.getData();

            Log.d(TAG, "Message data payload: " + data);
            String mTitle = data.get("MTitle");
            String mText = data.get("MText");
            String msgId = data.get("MsgId");
            String mDateTime = data.get("MDateTime");

            String count = data.get("MCount");
            int mCount = strToIntDef(count, 0);
            String pending = data.get("MPending");
            // Both counts fall back to 0: a missing key gives null, parseInt throws, and
            // strToIntDef returns the default. For example "3" gives 3, while "abc" or null gives
            // 0.
            int mPending = strToIntDef(pending, 0);

            // The pattern has a literal T and no zone field, so the text is read as wall-clock
            // time in the device's default time zone.
            SimpleDateFormat formatReceived = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // The time stays "now" when MDateTime is absent or fails to parse, since a
            // ParseException leaves date unchanged.
            Date date = new Date();
            if (mDateTime != null) {
                try {
                    date = formatReceived.parse(mDateTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            sendNotification(date, mText, mPending);
        }
    }

    private void sendNotification(Date dateMessage, String text, int pending) {
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an already running MainActivity is reused and gets this
        // intent with its "goto" extra instead of a new instance being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("goto", "Mail");
        // With a fixed request code and FLAG_UPDATE_CURRENT, each notification refreshes the
        // extras of the same PendingIntent rather than creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // the date formatted
        long millis = dateMessage.getTime();
        String timestamp = DateUtils.formatDateTime(this, millis, 0);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.BigTextStyle eStyle = new NotificationCompat.BigTextStyle();
        // The expanded view puts the time and the text on separate lines. The collapsed content
        // text joins them with a space.
        eStyle.bigText(timestamp + '\n' + text);
        eStyle.setBigContentTitle(getString(R.string.message_from_your_hotel));

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.icon_my_messages)
                        .setContentTitle(getString(R.string.message_from_your_hotel))
                        .setContentText( timestamp + ' ' + text)
                        .setContentIntent(pendingIntent)
                        .setNumber(pending)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_EMAIL)
                        .setSound(notificationSound)
                        .setStyle(eStyle);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build()); // the same id will overwrite the notification in tray
    }

    /**
     * Returns def whenever parsing fails, which includes null, empty or out-of-range input.
     */
    private int strToIntDef(String str, int def)
    {
        try{
            return Integer.parseInt(str);
        }catch(Exception e){
            return def;
        }
    }
}
