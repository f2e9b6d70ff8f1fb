/*
 * Single callback invoked when sharing starts, returning a boolean result.
 */
package com.jalvilin.kissone.interfaces;

public interface BlueControllerShareListener {
	public  boolean onShareStart();
}
