/*
 * Four states a button can take, from none through disabled.
 */
package com.jalvilin.kissone.enums;

public enum ButtonState {
	STATE_NONE,
	STATE_NORMAL,
	STATE_HIGHT_LIGHT,
	STATE_DISABLE
}
