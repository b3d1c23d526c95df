/*
 * Hands the fragment the channel list, logo map, EPG map and loading flag, all taken from the
 * shared repository, and passes EPG refresh requests for a channel guid on to it. It keeps no data
 * of its own. sortChannels reorders the list inside the current channel value in place, which sets
 * no new value on the LiveData.
 */
package com.bravolin.rcontrol.ui.tvprogram;

import android.app.Application;
import android.graphics.drawable.Drawable;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.bravolin.amara.data.ChannelsReply;
import com.bravolin.amara.data.EPGReply;
import com.bravolin.rcontrol.DataRepository;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class TVProgramViewModel extends AndroidViewModel {

    private DataRepository dataRepository;

    private LiveData<ChannelsReply.ProgramList> programlist;
    private LiveData<HashMap<String, Drawable>> tvIcons;
    private LiveData<HashMap<String, EPGReply>> epgData;

    private LiveData<Boolean> isLoading;

    public enum ChannelsSortType {LANGUAGE, SEQUENTIAL}

    /**
     * All LiveData comes from the repository singleton once at construction, so every instance
     * exposes the same streams.
     */
    public TVProgramViewModel(Application app) {
        super(app);
        dataRepository = DataRepository.getInstance(app);

        programlist = dataRepository.getProgramlist();
        tvIcons = dataRepository.getTvIcons();
        epgData = dataRepository.getEPG();

        isLoading = dataRepository.getIsLoading();
    }

    public LiveData<Boolean> getIsLoading() { return isLoading; }
    public LiveData<ChannelsReply.ProgramList> getChannels() {
        return programlist;
    }
    public LiveData<HashMap<String, Drawable>> getTvIcons() { return tvIcons; }
    public LiveData<HashMap<String, EPGReply>> getEPG() { return epgData; }
    public void updateEPG(String guid) { dataRepository.updateEPG(guid); }

    /**
     * Sequential mode orders channels by orderno parsed as an integer, so "2" comes before "10",
     * and language mode orders them by their language string. The list is sorted in place, and
     * observers are not notified.
     */
    public void sortChannels(ChannelsSortType sort_type) {
        ChannelsReply.ProgramList list = programlist.getValue();

        Comparator<ChannelsReply.Program> tv_channels_comparator;
        if( sort_type == ChannelsSortType.SEQUENTIAL ) {
            tv_channels_comparator = new Comparator<ChannelsReply.Program>() {
                @Override
                public int compare(ChannelsReply.Program p1, ChannelsReply.Program p2) {
                    return Integer.parseInt(p1.orderno) - Integer.parseInt(p2.orderno);
                }
            };
        } else {
            tv_channels_comparator = new Comparator<ChannelsReply.Program>() {
                @Override
                public int compare(ChannelsReply.Program p1, ChannelsReply.Program p2) {
                    return p1.language.compareTo(p2.language);
                }
            };
        }

        Collections.sort(list.program, tv_channels_comparator);
    }
}
