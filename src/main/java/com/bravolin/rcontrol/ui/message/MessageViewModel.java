/*
 * Gives the message screen the repository's mail data. The constructor fetches the loading flag,
 * the mail item list and both message counts from DataRepository once. The getters return those
 * same LiveData objects, so observers follow the repository's updates, and a read mark is
 * forwarded to the repository by id.
 */
package com.bravolin.rcontrol.ui.message;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.bravolin.amara.data.GuestMessageReply;
import com.bravolin.rcontrol.DataRepository;

import java.util.ArrayList;

public class MessageViewModel extends ViewModel {

    private static final String TAG = "MessageViewModel";

    private LiveData<ArrayList<GuestMessageReply.MailItems>> messageItems;
    private LiveData<Integer> messageCount;
    private LiveData<Integer> messagePending;
    private LiveData<Boolean> isLoading;

    public MessageViewModel() {
        isLoading = DataRepository.getInstance(null).getIsLoading();
        messageItems = DataRepository.getInstance(null).getMailItems();
        messageCount = DataRepository.getInstance(null).getMessageCount();
        messagePending = DataRepository.getInstance(null).getMessagePending();
    }

    public LiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    public LiveData<Integer> getMessageCount() {
        Log.d(TAG,"getMessageCount");
        return messageCount;
    }

    public LiveData<Integer> getMessagePending() {
        Log.d(TAG,"getMessagePending");
        return messagePending;
    }

    public LiveData<ArrayList<GuestMessageReply.MailItems>> getMessageItems() {
        Log.d(TAG,"getMessageItems");
        return messageItems;
    }

    /**
     * Only the id reaches the repository; clearing isNew on the displayed item is up to the
     * caller, as MessageFragment does before calling this.
     */
    public void setMessageRead(String mailId) {
        Log.d(TAG,"setMessageRead");
        DataRepository.getInstance(null).setMessageRead(mailId);
    }

}
