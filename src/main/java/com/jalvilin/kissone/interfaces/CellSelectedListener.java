/*
 * Callback that reports the index of a selected cell.
 */
package com.jalvilin.kissone.interfaces;

public interface CellSelectedListener {
    void didSelectedAtIndex(int index);
}
