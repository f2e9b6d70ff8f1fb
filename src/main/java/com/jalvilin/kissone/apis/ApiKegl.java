/*
 * Sends one Volley request per method to the server's kegl endpoints, building each URL with
 * requestUrl from the caller's params and attaching the base headers before handing the request to
 * sendRequest. Every reply shares an envelope of code, msg and data, and the methods differ only
 * in what they make of data: a raw JSONObject, a KeglTrainInfo, a KeglResultInfo or an int. That
 * payload travels to the HttpRequestListener inside a ResponseData, while a network error or
 * unreadable JSON delivers null. GET calls parse the raw string themselves; POST calls let
 * JsonObjectRequest do the parsing.
 */
package com.jalvilin.kissone.apis;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.jalvilin.kissone.dataModels.KeglResultInfo;
import com.jalvilin.kissone.dataModels.KeglTrainInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiKegl extends ApiBase {
    public ApiKegl(Context context) {
        super(context);
    }

    /**
     * Posts to setUserPlan with no body, so params travel only in the URL from requestUrl; the
     * reply's data object is passed on unparsed, or null when absent.
     */
    public void setUserPlan(final Map params, final HttpRequestListener requestListener) {
        String url = "https://app.toyshop.example/shop-api/api/kegl/setUserPlan";

        url = requestUrl(url, params);

        final Map headers = getBaseHeaders();

        // Because JsonObjectRequest parses the reply, a body that is not JSON is rejected by
        // Volley and reaches the error listener, not the catch block.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    JSONObject object = null;
                    if (jsonObject.has("data")) {
                        object = jsonObject.getJSONObject("data");
                    }

                    ResponseData data = new ResponseData(code, msg, object);
                    if (requestListener != null) {
                        requestListener.responseWithData(data);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    if (requestListener != null) {
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("onResponse", "error");

                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        sendRequest(request);
    }

    /**
     * Reads the user's plan with a GET and gives the listener a KeglTrainInfo built from data.
     */
    public void getUserPlan(final Map params, final HttpRequestListener requestListener) {
        String url = "https://app.toyshop.example/shop-api/api/kegl/getUserPlan";

        url = requestUrl(url, params);

        final Map headers = getBaseHeaders();

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("onResponse", response);

                        try {
                            // Parsing the raw string here means malformed JSON is caught below and
                            // reported as null, the same signal as a network error.
                            JSONObject object = new JSONObject(response);

                            int code = object.getInt("code");
                            String msg = object.getString("msg");

                            JSONObject subObject = null;
                            // has is true even when data is JSON null; getJSONObject then throws
                            // and the whole reply becomes null rather than a ResponseData without
                            // a payload.
                            if (object.has("data")) {
                                subObject = object.getJSONObject("data");
                            }

                            KeglTrainInfo info = null;
                            // Without data the payload is null but code and msg still arrive, so
                            // callers should first check for a null ResponseData, which marks a
                            // failed call, before checking for a null payload.
                            if (subObject != null) {
                                info = new KeglTrainInfo(subObject);
                            }

                            ResponseData data = new ResponseData(code, msg, info);
                            if (requestListener != null) {
                                requestListener.responseWithData(data);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (requestListener != null) {
                                requestListener.responseWithData(null);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Timeouts, lost connections and HTTP error statuses all reach the listener only
                // as null; the VolleyError itself is dropped.
                Log.d("onErrorResponse", "onErrorResponse");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        sendRequest(request);
    }

    /**
     * Posts to submitTodayTrainInfo with no body and turns the reply's data into a KeglResultInfo.
     */
    public void submitTodayTrainInfo(final Map params, final HttpRequestListener requestListener) {
        String url = "https://app.toyshop.example/shop-api/api/kegl/submitTodayTrainInfo";

        url = requestUrl(url, params);

        final Map headers = getBaseHeaders();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    JSONObject object = null;
                    if (jsonObject.has("data")) {
                        object = jsonObject.getJSONObject("data");
                    }

                    // This is the same type getLastestTrainInfo delivers, so callers can handle
                    // both replies with the same code.
                    KeglResultInfo info = null;
                    if (object != null) {
                        info = new KeglResultInfo(object);
                    }

                    ResponseData data = new ResponseData(code, msg, info);
                    if (requestListener != null) {
                        requestListener.responseWithData(data);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    if (requestListener != null) {
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("onResponse", "error");

                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        sendRequest(request);
    }

    /**
     * Reads the latest result with a GET, parsing the raw string here rather than in Volley, and
     * wraps data in a KeglResultInfo.
     */
    public void getLastestTrainInfo(final Map params, final HttpRequestListener requestListener) {
        String url = "https://app.toyshop.example/shop-api/api/kegl/getLastestTrainInfo";

        url = requestUrl(url, params);

        final Map headers = getBaseHeaders();

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("onResponse", response);

                        try {
                            JSONObject object = new JSONObject(response);

                            int code = object.getInt("code");
                            String msg = object.getString("msg");

                            JSONObject subObject = null;
                            if (object.has("data")) {
                                subObject = object.getJSONObject("data");
                            }

                            KeglResultInfo info = null;
                            // A reply without data still yields a ResponseData, holding code and
                            // msg with a null payload.
                            if (subObject != null) {
                                info = new KeglResultInfo(subObject);
                            }

                            ResponseData data = new ResponseData(code, msg, info);
                            if (requestListener != null) {
                                requestListener.responseWithData(data);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (requestListener != null) {
                                requestListener.responseWithData(null);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("onErrorResponse", "onErrorResponse");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        sendRequest(request);
    }

    /**
     * Fetches one integer with a GET; here data is a plain number, not an object.
     */
    public void getWeekPlayUserCount(final Map params, final HttpRequestListener requestListener) {
        String url = "https://app.toyshop.example/shop-api/api/kegl/getWeekPlayUserCount";

        url = requestUrl(url, params);

        final Map headers = getBaseHeaders();

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("onResponse", response);

                        try {
                            JSONObject object = new JSONObject(response);

                            int code = object.getInt("code");
                            String msg = object.getString("msg");

                            // 0 is both the default and a real value, so a reply without data
                            // cannot be told apart from a count of zero.
                            int count = 0;
                            if (object.has("data")) {
                                // getInt also accepts a numeric string, so data "12" gives 12,
                                // while JSON null or text such as "n/a" throws and the listener
                                // receives null.
                                count = object.getInt("data");
                            }

                            ResponseData data = new ResponseData(code, msg, count);
                            if (requestListener != null) {
                                requestListener.responseWithData(data);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (requestListener != null) {
                                requestListener.responseWithData(null);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // As in the other GET calls, every Volley failure collapses to a null delivery
                // with no error details.
                Log.d("onErrorResponse", "onErrorResponse");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        sendRequest(request);
    }
}
