/*
 * Flattens sections, each a caption plus an inner Adapter, into one list whose positions run
 * header, that section's rows, next header, and so on. getItem, getItemViewType and getView walk
 * the sections in the order addSection added them, subtracting each section's span (row count plus
 * one) until the position falls inside one. Headers share view type 0, and each section gets its
 * own block of types shifted past the blocks of the sections before it, so getViewTypeCount covers
 * them all. Subclasses draw headers through getHeaderView.
 */
package com.bravolin.rcontrol.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Shows named sections one after another: each section is a header row, drawn by getHeaderView,
 * followed by the rows of its own adapter. Header rows are not enabled, and headers and the
 * sections' rows are recycled apart through their view types.
 */
public abstract class SectionedAdapter extends BaseAdapter {

    /**
     * Section types are numbered from one above this value, so no row of a section can share a
     * type with a header.
     */
    private static final int TYPE_SECTION_HEADER = 0;

    /**
     * Display order of the sections, in the order they were added.
     */
    private final ArrayList<Section> sections = new ArrayList<>();

    /**
     * Called from getView for header rows; index is the zero-based place of the section, counted
     * as getView passes sections.
     */
    protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

    /**
     * A section whose adapter is empty still takes one position for its header.
     */
    public void addSection(String caption, Adapter adapter) {
        sections.add(new Section(caption, adapter));
    }

    /**
     * A header row gives its caption, any other row the item of its section's adapter.
     */
    @Override
    public Object getItem(int position) {
        for (Section section : sections) {
            if (position == 0) {
                return section.caption;
            }
            // The span counts the header plus the rows. For example, with sections of 3 and 2
            // rows, position 5 passes the first (size 4), becomes 1, and gives the first row of
            // the second section.
            int size = section.adapter.getCount() + 1;
            if (position < size) {
                return section.adapter.getItem(position - 1);
            }
            position -= size;
        }
        // Positions at or beyond getCount pass every section and give null.
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Section section : sections) {
            total += section.adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // Starts at one for the shared header type. Sections with 1 and 2 types give 4 in total.
        int total = 1;
        for (Section section : sections) {
            total += section.adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // With sections of 1 and 2 types, the first section's type 0 maps to 1, and the second's
        // types 0 and 1 map to 2 and 3.
        int typeOffset = TYPE_SECTION_HEADER + 1;
        for (Section section : sections) {
            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            int size = section.adapter.getCount() + 1;
            if (position < size) {
                return typeOffset + section.adapter.getItemViewType(position - 1);
            }
            position -= size;
            // Later sections start after all the types of this one, so their numbers never
            // overlap.
            typeOffset += section.adapter.getViewTypeCount();
        }
        // Positions past the end get a type that the list will not recycle.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row, so header rows can be left
        // unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only headers map to type 0, because section types start at 1.
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public long getItemId(int position) {
        // The id is the flat position, so ids shift when rows or sections before a row change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int index = 0;
        for (Section section : sections) {
            if (position == 0) {
                return getHeaderView(section.caption, index, convertView, parent);
            }
            int size = section.adapter.getCount() + 1;
            if (position < size) {
                // convertView is passed on unchanged. The list only offers views of the same type,
                // and the type numbering keeps each section's views apart from headers and from
                // other sections.
                return section.adapter.getView(position - 1, convertView, parent);
            }
            position -= size;
            index++;
        }
        return null;
    }

    private static class Section {
        final String caption;
        final Adapter adapter;

        Section(String caption, Adapter adapter) {
            this.caption = caption;
            this.adapter = adapter;
        }
    }
}
