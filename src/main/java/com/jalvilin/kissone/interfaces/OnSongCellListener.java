/*
 * Song cell callbacks: remove by position, select by index, search online.
 */
package com.jalvilin.kissone.interfaces;

public interface OnSongCellListener {
	public void didRemoveSong(int position);
	public void didSelectedAtIndex(int index);
	public void searchOnlineSong();
	
}
