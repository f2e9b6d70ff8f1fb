/*
 * Callback with new slider progress and whether the user moved it.
 */
package com.jalvilin.kissone.interfaces;

public interface SliderValueChangeListener {
	public void updateProgress(float progress, boolean fromUser);
}
