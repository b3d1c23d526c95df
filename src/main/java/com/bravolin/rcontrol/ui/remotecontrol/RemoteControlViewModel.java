/*
 * Supplies the TV numbers for the spinner. On the first request it splits Amara.API().getTvList()
 * on commas and posts the list, and later calls return the same LiveData.
 */
package com.bravolin.rcontrol.ui.remotecontrol;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bravolin.rcontrol.Amara;

import java.util.Arrays;
import java.util.List;

public class RemoteControlViewModel extends ViewModel {

    private MutableLiveData<List<String>> mTvNumbers;
    public MutableLiveData<List<String>> getTvNumbers() {
        if (mTvNumbers == null) {
            mTvNumbers = new MutableLiveData<>();
            List<String> tvs = Arrays.asList(Amara.API().getTvList().split(","));
            mTvNumbers.postValue(tvs);
        }

        return mTvNumbers;
    }

}
