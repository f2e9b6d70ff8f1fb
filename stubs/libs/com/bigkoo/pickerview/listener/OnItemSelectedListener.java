/*
 * Stand-in for com.bigkoo.pickerview.listener.OnItemSelectedListener (the library is not served by
 * Maven Central): told the index a WheelView settled on.
 */
package com.bigkoo.pickerview.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
