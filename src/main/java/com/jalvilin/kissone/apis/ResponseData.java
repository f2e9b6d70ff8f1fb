package com.jalvilin.kissone.apis;

import com.android.volley.VolleyError;

/**
 * What a finished request hands to its HttpRequestListener: the server's "code" and "msg", and
 * the parsed payload in data (a String, JSONObject, JSONArray, List, Integer or model object).
 * A request succeeded when code equals successCode.
 */
public class ResponseData {
    public static int successCode = 0;

    public int code;
    public String message;
    public Object data;
    public int total;

    public ResponseData(int code, String msg, Object data) {
        this.code = code;
        this.message = msg;
        this.data = data;
    }

    /**
     * A transport failure: code is the HTTP status when there was a reply, otherwise -1, and data
     * stays null.
     */
    public ResponseData(VolleyError error) {
        this.code = (error != null && error.networkResponse != null) ? error.networkResponse.statusCode : -1;
        this.message = error != null ? error.getMessage() : null;
        this.data = null;
    }
}
