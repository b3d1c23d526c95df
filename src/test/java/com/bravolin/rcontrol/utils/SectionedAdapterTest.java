package com.bravolin.rcontrol.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SectionedAdapterTest {

    private final List<String> drawn = new ArrayList<>();

    /** A section's rows; "two types" ones give odd positions a second view type. */
    private class Rows extends BaseAdapter {
        final String name;
        final int count;
        final boolean twoTypes;

        Rows(String name, int count, boolean twoTypes) {
            this.name = name;
            this.count = count;
            this.twoTypes = twoTypes;
        }

        public int getCount() { return count; }
        public Object getItem(int position) { return name + position; }
        public long getItemId(int position) { return position; }
        public int getViewTypeCount() { return twoTypes ? 2 : 1; }
        public int getItemViewType(int position) { return twoTypes ? position % 2 : 0; }

        public View getView(int position, View convertView, ViewGroup parent) {
            drawn.add(name + position);
            return null;
        }
    }

    @Test
    public void positionsMapToHeadersAndToTheRowsOfEachSection() {
        SectionedAdapter adapter = new SectionedAdapter() {
            protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
                drawn.add(caption + "#" + index);
                return null;
            }
        };
        adapter.addSection("en", new Rows("a", 3, true));
        adapter.addSection("de", new Rows("b", 0, false));
        adapter.addSection("--", new Rows("c", 1, false));

        assertEquals(7, adapter.getCount());
        assertEquals(1 + 2 + 1 + 1, adapter.getViewTypeCount());
        assertFalse(adapter.areAllItemsEnabled());
        List<Object> items = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        List<Boolean> enabled = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
            types.add(adapter.getItemViewType(i));
            enabled.add(adapter.isEnabled(i));
            adapter.getView(i, null, null);
        }
        assertEquals(Arrays.asList("en", "a0", "a1", "a2", "de", "--", "c0"), items);
        assertEquals(Arrays.asList(0, 1, 2, 1, 0, 0, 4), types);
        assertEquals(Arrays.asList(false, true, true, true, false, false, true), enabled);
        assertEquals(Arrays.asList("en#0", "a0", "a1", "a2", "de#1", "--#2", "c0"), drawn);
    }
}
