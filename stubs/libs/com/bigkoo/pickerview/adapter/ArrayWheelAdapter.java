/*
 * Stand-in for com.bigkoo.pickerview.adapter.ArrayWheelAdapter (the library is not served by Maven
 * Central): the items a WheelView shows, taken from a list.
 */
package com.bigkoo.pickerview.adapter;

import java.util.List;

public class ArrayWheelAdapter {

    private final List mItems;

    public ArrayWheelAdapter(List items) {
        mItems = items;
    }

    public int getItemsCount() {
        return mItems == null ? 0 : mItems.size();
    }

    public Object getItem(int index) {
        return mItems.get(index);
    }
}
