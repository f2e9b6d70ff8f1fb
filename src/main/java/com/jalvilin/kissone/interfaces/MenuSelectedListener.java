/*
 * Callback that reports the index of a clicked menu item.
 */
package com.jalvilin.kissone.interfaces;

public interface MenuSelectedListener {
	public void menuClickAtIndex(int index);
}
