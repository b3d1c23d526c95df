/*
 * Exposes the repository's bill items, status, total and loading flag to the fragment, and
 * forwards refresh requests to the repository.
 */
package com.bravolin.rcontrol.ui.viewbill;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.bravolin.amara.data.GuestBillReply;
import com.bravolin.rcontrol.DataRepository;

import java.util.ArrayList;

public class ViewbillViewModel extends ViewModel {

    /**
     * All four sources are fetched once at construction from the DataRepository instance, and the
     * getters return those same LiveData objects, so the view model keeps no state of its own.
     */
    private LiveData<ArrayList<GuestBillReply.BillItems>> billItems = DataRepository.getInstance(null).getBillItems();
    private LiveData<String> billStatus = DataRepository.getInstance(null).getBillStatus();
    private LiveData<String> billTotal = DataRepository.getInstance(null).getBillTotal();
    private LiveData<Boolean> isLoading = DataRepository.getInstance(null).getIsLoading();

    public LiveData<ArrayList<GuestBillReply.BillItems>> getBillItems() {
        return billItems;
    }
    public LiveData<String> getBillStatus() {
        return billStatus;
    }

    public LiveData<String> getBillTotal() {
        return billTotal;
    }
    /**
     * Delegates to the repository; the fragment calls this from its delayed status poll.
     */
    public void updateBill() { DataRepository.getInstance(null).updateBill(); }

    public LiveData<Boolean> getIsLoading() { return isLoading; }
}
