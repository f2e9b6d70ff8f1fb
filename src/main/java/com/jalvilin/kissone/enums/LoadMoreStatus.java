/*
 * Four footer states; each code equals the constant's declaration position, 0 to 3.
 */
package com.jalvilin.kissone.enums;

/**
 * State of the load-more footer (LoadMoreView.setStatus).
 */
public enum LoadMoreStatus {
	LoadMoreStatusNormal(0),
	LoadMoreStatusLoading(1),
	LoadMoreStatusEnd(2),
	LoadMoreStatusGONE(3);

	private final int code;

	LoadMoreStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
