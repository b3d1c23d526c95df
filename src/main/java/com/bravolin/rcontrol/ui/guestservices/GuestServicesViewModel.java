/*
 * Gives the guest services screen the repository's LiveData for the service list, the loading flag
 * and the icon map, and forwards orders to the repository. The LiveData objects are fetched once
 * in the constructor. Every getter call therefore returns the same instance, and observers
 * attached to it see all later updates.
 */
package com.bravolin.rcontrol.ui.guestservices;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.bravolin.amara.data.GuestServiceReply;
import com.bravolin.rcontrol.DataRepository;

import java.util.ArrayList;
import java.util.HashMap;

public class GuestServicesViewModel extends AndroidViewModel
{
    private static final String TAG="GuestServcicesViewModel";
    // repositories
    private DataRepository dataRepository;
    // livedata s
    private LiveData<ArrayList<GuestServiceReply>> guestServices;
    private LiveData<Boolean> isLoading;
    private LiveData<HashMap<String,Drawable>> icons;

    public GuestServicesViewModel(Application application)
    {
        super(application);
        dataRepository = DataRepository.getInstance(application);
        guestServices = dataRepository.getGuestServices();
        isLoading=dataRepository.getIsLoading();
        icons=dataRepository.getGsIcons();
    }

    public LiveData<Boolean> getIsLoading()
    {
        return isLoading;
    }

    public LiveData<ArrayList<GuestServiceReply>> getGuestServices()
    {
        return guestServices;
    }

    public LiveData<HashMap<String,Drawable>> getIcons()
    {
        return icons;
    }

    /**
     * text is null when the service takes no guest message. The order itself is carried out by
     * DataRepository.orderGuestservice.
     */
    public void orderService(int id, String text)
    {
        Log.d(TAG, "orderService with text '"+text+"'");
        dataRepository.orderGuestservice(id,text);
    }
}
