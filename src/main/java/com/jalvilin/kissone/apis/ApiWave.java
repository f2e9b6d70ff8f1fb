/*
 * Sends wave-model requests to the same host as the other Api classes: a multipart upload, a list
 * fetch and a like. Each method reads the base headers once and overrides getHeaders to return
 * them. The list and like calls go through sendRequest, while the upload builds a
 * MultipartJsonRequest with a long timeout and a tag and adds it straight to requestQueue. Results
 * reach the HttpRequestListener as ResponseData, or as null after any failure; the list call reads
 * a rows/total reply instead of the code/msg envelope.
 */
package com.jalvilin.kissone.apis;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalvilin.kissone.dataModels.WaveInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiWave extends ApiBase {

    public ApiWave(Context context) {
        super(context);
    }

    /**
     * Uploads files under fileKeys as one multipart request. Only map goes through requestUrl; the
     * lists are handed to MultipartJsonRequest as they are.
     */
    public void waveAdd(List<String> fileKeys, final List<File> files, Map<String, String> map, final HttpRequestListener requestListener) {
        // The map is used only to build the URL through requestUrl, before the headers are read.
        String url = "https://app.vendor.example/app-api/api/user/model/add";
        url = requestUrl(url, map);
        final Map<String, String> heads = getBaseHeaders();
        // Passed to MultipartJsonRequest as an empty JSON object. The uploaded content comes from
        // fileKeys and files.
        JSONObject jsonObj = new JSONObject();
        MultipartJsonRequest multipartRequest = new MultipartJsonRequest(url, jsonObj,
        new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.d("waveAdd", "uploadFile success");
                try {
                    int code = jsonObj.getInt("code");
                    String msg = jsonObj.getString("msg");
                    ResponseData status = new ResponseData(code, msg, null);
                    if (requestListener != null) {
                        requestListener.responseWithData(status);
                    }
                } catch (Exception e) {
                    if (requestListener != null) {
                        requestListener.responseWithData(null);
                    }
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("waveAdd", "uploadFile failed");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }, fileKeys, files) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return heads;
            }
        };
        // Each attempt may take 360000 ms (six minutes). With Volley's defaults of one retry and a
        // backoff multiplier of 1, the retry waits 720000 ms. A stalled upload can therefore take
        // about 18 minutes before the error listener runs.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.MINUTES.toMillis(6),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The fixed tag lets callers cancel pending uploads with
        // requestQueue.cancelAll("req_tag"). Every waveAdd call shares this tag, so one such
        // cancel stops all of them.
        multipartRequest.setTag("req_tag");
        // Added straight to requestQueue, so whatever sendRequest does for the other calls is not
        // applied to uploads.
        requestQueue.add(multipartRequest);
    }

    /**
     * Fetches wave models by GET. The map is used only to build the URL through requestUrl.
     */
    public void getWaveList(Map map, final HttpRequestListener requestListener) {
        String url = "https://app.vendor.example/app-api/api/user/model/list";
        url = requestUrl(url, map);
        final Map<String, String> heads = getBaseHeaders();
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        try {
                            List<WaveInfo> itemList = new ArrayList<WaveInfo>();
                            // This reply has no code/msg envelope. Items come from a top-level
                            // rows array, and if that array is absent the list is empty.
                            if (jsonObj.has("rows")) {
                                JSONArray dataArray = jsonObj.getJSONArray("rows");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject itemObj = dataArray.getJSONObject(i);
                                    WaveInfo waveInfo = new WaveInfo(itemObj);
                                    itemList.add(waveInfo);
                                }
                            }
                            // total is required even when rows is missing. Without it getInt
                            // throws, and the whole result is reported as null.
                            int total = jsonObj.getInt("total");
                            // The code 0 and the empty msg are filled in here because the reply
                            // carries neither, so every parsed list reports code 0. The server's
                            // count travels separately in total.
                            ResponseData status = new ResponseData(0, "", itemList);
                            status.total = total;
                            if (requestListener != null) {
                                requestListener.responseWithData(status);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (requestListener != null) {
                                requestListener.responseWithData(null);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("onResponse", "error");
                        if (requestListener != null) {
                            requestListener.responseWithData(null);
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return heads;
            }
        };
        sendRequest(postRequest);
    }

    /**
     * Sends a like as a GET request with the URL built from the map by requestUrl. The reply is
     * passed on in the usual code/msg/data form.
     */
    public void giveLike(Map map, final HttpRequestListener requestListener) {
        String url = "https://app.vendor.example/app-api/api/user/model/giveLike";
        url = requestUrl(url, map);
        final Map<String, String> heads = getBaseHeaders();
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        try {
                            int code = jsonObj.getInt("code");
                            String msg = jsonObj.getString("msg");
                            JSONObject data = null;
                            if (jsonObj.has("data")) {
                                data = jsonObj.getJSONObject("data");
                            }
                            // The raw data object, or null when the key is absent, becomes the
                            // payload. A present-but-null data value throws above, and the
                            // listener gets null.
                            ResponseData status = new ResponseData(code, msg, data);
                            if (requestListener != null) {
                                requestListener.responseWithData(status);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (requestListener != null) {
                                requestListener.responseWithData(null);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("onResponse", "error");
                        if (requestListener != null) {
                            requestListener.responseWithData(null);
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return heads;
            }
        };
        sendRequest(postRequest);
    }

}
