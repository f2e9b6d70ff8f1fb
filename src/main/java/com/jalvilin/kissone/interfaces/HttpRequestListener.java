/*
 * Callback that hands an HTTP request's ResponseData to the listener.
 */
package com.jalvilin.kissone.interfaces;

import com.jalvilin.kissone.apis.ResponseData;

public interface HttpRequestListener {
	public void responseWithData(ResponseData responseData);
}
