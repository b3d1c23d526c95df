/*
 * Lists the TV channels with each one's logo and current and next programme, and switches the TV
 * to a channel when its row is tapped. The view model's LiveData drives the screen: a new channel
 * list rebuilds the adapter in the current sort mode, while EPG or logo updates only redraw the
 * rows, which read both maps again on each draw. Two buttons choose between one list in the given
 * order and sections grouped by language code. The chosen mode lives in a field, so rebuilds and a
 * recreated view keep it, and the active mode's button is disabled.
 */
package com.bravolin.rcontrol.ui.tvprogram;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bravolin.amara.data.ChannelsReply;
import com.bravolin.amara.data.EPGReply;
import com.bravolin.rcontrol.Amara;
import com.bravolin.rcontrol.R;
import com.bravolin.rcontrol.utils.SectionedAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class TVProgramFragment extends Fragment {

    private final static String TAG = "TVProgramFragment";

    private TVProgramViewModel tvProgramViewModel;

    /**
     * Sort mode used by every adapter rebuild, including the one triggered by a new channel list;
     * it starts as sequential and outlives the view.
     */
    private TVProgramViewModel.ChannelsSortType mChannelsSortType = TVProgramViewModel.ChannelsSortType.SEQUENTIAL;
    private ListView mListView;
    /**
     * Replaced on every setupAdapter call and null until the first channel list arrives, which is
     * why the EPG and logo observers check it before redrawing.
     */
    private BaseAdapter mAdapter;

    private Button mSeqButton;
    private Button mLangButton;

    /**
     * The purple colour marks the button that can still be pressed, and the plain colour marks the
     * disabled button of the active mode.
     */
    private int color_btnTXsel;
    private int color_btnTX;

    private View loadingIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Scoped to this fragment, so the same view model and its LiveData survive a recreated
        // view.
        tvProgramViewModel =
                new ViewModelProvider(this).get(TVProgramViewModel.class);

        View root = inflater.inflate(R.layout.fragment_tvprogram, container, false);

        mListView = root.findViewById(R.id.tvChannelsListView);
        loadingIndicator = root.findViewById(R.id.loadingIndicator);

        // Hides the indicator as soon as a list arrives, then builds a new adapter for it in
        // whatever mode is currently chosen.
        tvProgramViewModel.getChannels().observe(getViewLifecycleOwner(), new Observer<ChannelsReply.ProgramList>() {

            @Override
            public void onChanged(@Nullable ChannelsReply.ProgramList programList) {
                loadingIndicator.setVisibility(View.GONE);
                setupAdapter(mChannelsSortType, programList);
            }
        });

        tvProgramViewModel.getIsLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean loading) {
                if( loading ) {
                    loadingIndicator.setVisibility(View.VISIBLE);
                } else {
                    loadingIndicator.setVisibility(View.GONE);
                }
            }
        });

        // Rows read the EPG map while drawing, so a changed map only needs the visible rows drawn
        // again.
        tvProgramViewModel.getEPG().observe(getViewLifecycleOwner(), new Observer<HashMap<String, EPGReply>>() {

            @Override
            public void onChanged(HashMap<String, EPGReply> s) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });


        tvProgramViewModel.getTvIcons().observe(getViewLifecycleOwner(), new Observer<HashMap<String, Drawable>>() {

            @Override
            public void onChanged(HashMap<String, Drawable> icons) {
                // A logo that arrives after the rows were drawn is shown by drawing them again.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        // Resolved once per view creation, before the button colours are first applied below.
        color_btnTXsel = ContextCompat.getColor(getContext(), R.color.bravolin_purple);
        color_btnTX = ContextCompat.getColor(getContext(), R.color.bravolin_white);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tapped row's channel is sent as "TV" plus its order number, so a channel
                // with orderno "5" sends "TV5".
                ChannelsReply.Program curr_prg = (ChannelsReply.Program)parent.getItemAtPosition(position);
                Amara.API().switchTV("TV" + curr_prg.orderno);
            }
        });

        mSeqButton = root.findViewById(R.id.orderSeqButton);
        mLangButton = root.findViewById(R.id.orderLangButton);

        mSeqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds from the list value already held by the LiveData, so changing mode
                // starts no new load.
                mChannelsSortType = TVProgramViewModel.ChannelsSortType.SEQUENTIAL;
                setupAdapter(mChannelsSortType, tvProgramViewModel.getChannels().getValue());
                colorSequential();
            }
        });

        mLangButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChannelsSortType = TVProgramViewModel.ChannelsSortType.LANGUAGE;
                setupAdapter(mChannelsSortType, tvProgramViewModel.getChannels().getValue());
                colorLanguage();
            }
        });

        // Applies the button states for the mode kept in the field, so a recreated view matches
        // the mode that is still in use.
        if(mChannelsSortType == TVProgramViewModel.ChannelsSortType.SEQUENTIAL) {
            colorSequential();
        } else {
            colorLanguage();
        }

        return root;
    }

    /**
     * Language mode is active: its button is disabled in the plain colour and the sequential
     * button is enabled and highlighted.
     */
    private void colorLanguage() {
        mLangButton.setTextColor(color_btnTX);
        mLangButton.setEnabled(false);

        mSeqButton.setEnabled(true);
        mSeqButton.setTextColor(color_btnTXsel);
    }

    private void colorSequential() {
        mSeqButton.setTextColor(color_btnTX);
        mSeqButton.setEnabled(false);

        mLangButton.setEnabled(true);
        mLangButton.setTextColor(color_btnTXsel);
    }

    /**
     * Sequential mode wraps the whole list in one adapter in its received order. Language mode
     * builds one adapter per section and registers the sections in the order
     * splitChannelsByLanguageSections returns them.
     */
    private void setupAdapter(TVProgramViewModel.ChannelsSortType sort_type, ChannelsReply.ProgramList programList) {
        switch(sort_type) {
            case SEQUENTIAL:
                mAdapter = new ChannelsArrayAdapter(getContext(), R.layout.channel_row, programList.program, true);
                break;

            case LANGUAGE:
                ArrayList<LanguageSection> sections = splitChannelsByLanguageSections(programList.program);

                SectionedAdapter adapter = new SectionedAdapter() {
                    // The header for index 0 gets the black background and all later ones gray.
                    // Any caption other than "--" is treated as a language code and shown as its
                    // name in the device language, so "de" on an English device reads "German". If
                    // that lookup throws, the error is logged and the raw code is shown.
                    protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
                        TextView result = (TextView) convertView;

                        // A recycled header view is reused as is; only a missing one is inflated.
                        if (convertView == null)
                            result = (TextView) getActivity().getLayoutInflater().inflate(R.layout.tv_section_header, null);

                        if(index == 0) {
                            result.setBackgroundResource(R.drawable.header_black);
                        } else {
                            result.setBackgroundResource(R.drawable.header_gray);
                        }

                        if(caption.equals("--")) {
                            caption = getString(R.string.str_unspecified);
                        } else {
                            try {
                                Locale languageLocale = new Locale(caption);
                                caption = languageLocale.getDisplayName(Locale.getDefault());
                            } catch(Exception e) {
                                Log.e(TAG,"unrecognized language code " + caption);
                            }
                        }

                        result.setText(caption);

                        return (result);
                    }
                };

// Adding each section to the adapter
                for (LanguageSection section : sections) {
                    adapter.addSection(section.language, section.channels);
                }

                mAdapter = adapter;
                break;
        }

        // Installing the adapter is what makes the new content visible; building it alone changes
        // nothing on screen.
        mListView.setAdapter(mAdapter);
    }

    /**
     * Collects the space-separated language codes in first-seen order and makes one section per
     * code holding every channel that lists it. A channel with several codes therefore appears in
     * several sections. Channels with no language go to a "--" section at the end, and the section
     * matching the device language moves to the front. Example with device language "de": A "en",
     * B "de en", C "" gives codes [en, de] and sections en{A,B}, de{B}, --{C}, reordered to de,
     * en, --.
     */
    private ArrayList<LanguageSection> splitChannelsByLanguageSections(ArrayList<ChannelsReply.Program> channels) {
        String selected_lang = Locale.getDefault().getLanguage();

        ArrayList<LanguageSection> result = new ArrayList<>();
        ArrayList<String> langs_coded = new ArrayList<>();
        ArrayList<ChannelsReply.Program> progs_unspecified = new ArrayList<>();

        for(ChannelsReply.Program prg : channels) {
            if (TextUtils.isEmpty(prg.language)) {
                progs_unspecified.add(prg);
                continue;
            }

            String[] langs = prg.language.split(" ");
            for(String lang : langs) {
                // The contains check drops repeated codes while keeping the order in which they
                // first appear.
                if(!langs_coded.contains(lang)) {
                    langs_coded.add(lang);
                }
            }
        }

        LanguageSection unspecifiedSection = null;
        // if there are unspecified
        if(!progs_unspecified.isEmpty()) {
            // Built before the coded sections but appended only after them, which puts it last.
            ChannelsArrayAdapter adapter = new ChannelsArrayAdapter(getActivity(), R.layout.channel_row, progs_unspecified, true);
            unspecifiedSection = new LanguageSection("--",adapter);
        }

        LanguageSection selectedSection = null;
        for (String lang : langs_coded) {
            ArrayList<ChannelsReply.Program> progs = new ArrayList<>();
            for (ChannelsReply.Program prg : channels) {
                // A channel lands in every section whose code is one of its space-separated codes.
                if(!TextUtils.isEmpty(prg.language) && Arrays.asList(prg.language.split(" ")).contains(lang)) {
                    progs.add(prg);
                }
            }

            ChannelsArrayAdapter adapter = new ChannelsArrayAdapter(getActivity(), R.layout.channel_row, progs, true);

            LanguageSection section = new LanguageSection(lang, adapter);

            result.add(section);

            // Compared with the device's language code, for example "en". At most one section can
            // match because the codes are unique.
            if(selected_lang.equals(lang)) {
                selectedSection = section;
            }
        }

        // move 'unspecified' section to last place
        if(unspecifiedSection != null) {
            result.add(unspecifiedSection);
        }

        // move section with language of system to first place
        if(selectedSection != null) {
            // The section is removed from its place and reinserted at index 0, so it is not listed
            // twice.
            result.remove(selectedSection);

            result.add(0, selectedSection);
        }
        return result;
    }

    /**
     * Pairs a language code, or "--" for none, with the adapter holding that section's channels;
     * the code becomes the section header caption.
     */
    private class LanguageSection {
        String language;
        ArrayAdapter<ChannelsReply.Program> channels;

        LanguageSection(String lang, ArrayAdapter<ChannelsReply.Program> adapter) {
            this.language = lang;
            this.channels = adapter;
        }
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the lookups by id.
     */
    private static class TVChannelViewHolder {
        TextView vNumber;
        ImageView vLogo;
        TextView vTitle;

        TextView vTimeNow;
        TextView vTimeNext;

        TextView vProgramNow;
        TextView vProgramNext;
    }

    private class ChannelsArrayAdapter extends ArrayAdapter<ChannelsReply.Program> {
        private int mResId;
        /**
         * When true the row number is the channel's orderno, and when false it is the 1-based
         * position. Every construction here passes true.
         */
        private boolean mShowChannelOrder;

        java.text.DateFormat dateFormat = DateFormat.getDateFormat(getContext());
        /**
         * The time format follows the device's 12- or 24-hour setting and is used for the start
         * times of the now and next programmes.
         */
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getContext());

        ArrayList<TVChannelViewHolder> viewHolders;

        public ChannelsArrayAdapter(@NonNull Context context, int resource, @NonNull ArrayList<ChannelsReply.Program> objects, boolean show_channel_order) {
            super(context, resource, objects);
            mResId = resource;
            mShowChannelOrder = show_channel_order;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            TVChannelViewHolder holder;

            // A new row is inflated and its holder created and stored in the tag. A recycled row
            // gets its holder back from the tag.
            if(convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(mResId, parent, false);

                holder = new TVChannelViewHolder();

                holder.vLogo = convertView.findViewById(R.id.channel_icon);

                holder.vNumber = convertView.findViewById(R.id.order_text);
                holder.vTitle = convertView.findViewById(R.id.channel_text);

                holder.vTimeNow = convertView.findViewById(R.id.time_now);
                holder.vTimeNext = convertView.findViewById(R.id.time_next);
                holder.vProgramNow = convertView.findViewById(R.id.title_now);
                holder.vProgramNext = convertView.findViewById(R.id.title_next);

                convertView.setTag(holder);

            } else {
                holder = (TVChannelViewHolder)convertView.getTag();
            }

            ChannelsReply.Program curr_prg = getItem(position);

            if(mShowChannelOrder) {
                // An orderno of "7" is shown as "7: ".
                holder.vNumber.setText(curr_prg.orderno + ": ");
            } else {
                holder.vNumber.setText((position + 1) + ": ");
            }

            holder.vTitle.setText(curr_prg.name);

            // The logo and time views are checked for null, so a row layout without them still
            // draws the number and name.
            if(holder.vLogo != null) {
                // Logos are looked up by cloudid. A channel without one gets the default icon,
                // centred, in place of a loaded logo aligned to the start.
                if (tvProgramViewModel.getTvIcons().getValue().containsKey(curr_prg.cloudid)) {
                    holder.vLogo.setImageDrawable(tvProgramViewModel.getTvIcons().getValue().get(curr_prg.cloudid));
                    holder.vLogo.setScaleType(ImageView.ScaleType.FIT_START);
                } else {
                    holder.vLogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_tvch));
                    holder.vLogo.setScaleType(ImageView.ScaleType.CENTER);
                }
            }

            if(holder.vTimeNow != null) {
                // The EPG is looked up by guid, and updateEPG is called in both branches, so each
                // draw of a row asks the repository to refresh that channel. Fields without data
                // are made invisible rather than gone, so rows keep the same layout.
                if (tvProgramViewModel.getEPG().getValue().containsKey(curr_prg.guid)) {

                    tvProgramViewModel.updateEPG(curr_prg.guid);

                    EPGReply epg = tvProgramViewModel.getEPG().getValue().get(curr_prg.guid);

                    // Event 0 is taken as the current programme and event 1 as the next; titles
                    // are parsed as HTML.
                    if (epg.eventlist.events.size() > 0) {
                        holder.vTimeNow.setText(timeFormat.format(epg.eventlist.events.get(0).startdatetime));
                        holder.vProgramNow.setText(Html.fromHtml(epg.eventlist.events.get(0).title));
                        holder.vTimeNow.setVisibility(View.VISIBLE);
                        holder.vProgramNow.setVisibility(View.VISIBLE);
                    } else {
                        holder.vTimeNow.setVisibility(View.INVISIBLE);
                        holder.vProgramNow.setVisibility(View.INVISIBLE);
                    }

                    if (epg.eventlist.events.size() > 1) {
                        holder.vTimeNext.setText(timeFormat.format(epg.eventlist.events.get(1).startdatetime));
                        holder.vProgramNext.setText(Html.fromHtml(epg.eventlist.events.get(1).title));
                        holder.vTimeNext.setVisibility(View.VISIBLE);
                        holder.vProgramNext.setVisibility(View.VISIBLE);
                    } else {
                        holder.vTimeNext.setVisibility(View.INVISIBLE);
                        holder.vProgramNext.setVisibility(View.INVISIBLE);
                    }
                } else {
                    tvProgramViewModel.updateEPG(curr_prg.guid);

                    holder.vTimeNow.setVisibility(View.INVISIBLE);
                    holder.vProgramNow.setVisibility(View.INVISIBLE);
                    holder.vTimeNext.setVisibility(View.INVISIBLE);
                    holder.vProgramNext.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }
    }
}
