/*
 * Wraps the backend's user-account endpoints as asynchronous Volley calls that report back through
 * an HttpRequestListener. Each public method works out a URL, reads the base headers once, and
 * builds a StringRequest or JsonObjectRequest whose getHeaders override returns those headers. It
 * then passes the request to ApiBase's sendRequest. Every reply is read as a JSON envelope with an
 * integer code and a string msg, and most methods also read a data payload; these become a
 * ResponseData for the listener. Any JSON failure or Volley error reaches the listener as null,
 * and each callback checks the listener for null first.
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
import com.blankj.utilcode.util.LogUtils;
import com.jalvilin.kissone.dataModels.ProductInfo;
import com.jalvilin.kissone.dataModels.RankingUserInfo;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiUser extends ApiBase {

    /**
     * Only forwards the Context to ApiBase, which owns the request queue and header helpers used
     * by every method below.
     */
    public ApiUser(Context context) {
        super(context);
    }

    /**
     * Fetches one user's profile by GET, with the id placed in the path. The map must hold
     * "userId" as a Long: 42L gives .../user/info/42. An Integer or missing value makes the cast
     * throw at once, before any request is queued or the listener is called. On success the
     * listener gets the raw data JSONObject inside a ResponseData.
     */
    public void getUserInfo(Map map, final HttpRequestListener requestListener) {
        // Copied into a final local so that the anonymous request subclass below can return it
        // from its getParams override.
        final Map parameters = map;
        String url = "https://app.vendor.example/app-api/api/user/info/" + ((Long) parameters.get("userId")).longValue();
        // Headers are fetched once, here, when the request is built rather than when Volley sends
        // it. The getHeaders override returns this same map on every call.
        final Map<String, String> heads = getBaseHeaders();
        StringRequest postRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("onResponse", response);
                        try {
                            // A StringRequest delivers raw text, so parsing happens here.
                            // Malformed JSON therefore lands in the catch block below, and the
                            // listener gets null.
                            JSONObject jsonObj = new JSONObject(response);
                            // code and msg are both required. getInt and getString throw
                            // JSONException if either key is absent, and the caller then receives
                            // null rather than a partial ResponseData.
                            int code = jsonObj.getInt("code");
                            String msg = jsonObj.getString("msg");
                            JSONObject data = null;
                            // has() is also true for a key whose value is JSON null, and
                            // getJSONObject then throws. So a reply with "data": null is reported
                            // as null overall; only a reply with no data key at all gives a
                            // ResponseData whose payload is null.
                            if (jsonObj.has("data")) {
                                data = jsonObj.getJSONObject("data");
                            }
                            // The payload stays an untyped JSONObject, so each caller picks out
                            // whatever fields it needs.
                            ResponseData status = new ResponseData(code, msg, data);
                            // The listener is optional. With null, the reply is still parsed and
                            // then dropped.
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
                        // Network failures, timeouts and non-2xx statuses arrive here. The
                        // VolleyError is not passed on, so callers get the same null as for a
                        // parse failure and cannot tell the two apart.
                        Log.d("onErrorResponse", "onErrorResponse");
                        if (requestListener != null) {
                            requestListener.responseWithData(null);
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return parameters;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return heads;
            }
        };
        // Hands the request to ApiBase. The callbacks above run later, when Volley delivers the
        // result, so this method returns before any reply exists.
        sendRequest(postRequest);
    }

    /**
     * Posts profile changes with an empty body. The map is used only to build the URL through
     * requestUrl, so any field that requestUrl does not put there never reaches the server.
     */
    public void update(Map map, final HttpRequestListener requestListener) {
        String url = "https://app.vendor.example/app-api/api/user/update";
        url = requestUrl(url, map);
        final Map<String, String> heads = getBaseHeaders();
        // With a null JSONObject this request sends no body, and Volley parses the reply as JSON
        // itself. Unlike getUserInfo, a non-JSON reply therefore reaches the error listener
        // instead of the catch block.
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        // The body has already been parsed here. Only a missing or mistyped code,
                        // msg or data field can throw.
                        try {
                            int code = jsonObj.getInt("code");
                            String msg = jsonObj.getString("msg");
                            JSONObject data = null;
                            if (jsonObj.has("data")) {
                                data = jsonObj.getJSONObject("data");
                            }
                            // The data object, if present, is passed on unchanged. This method
                            // does not check whether code signals success; that is left to the
                            // caller.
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

    /**
     * Follows the same POST flow as update, with no body and the URL built from the map by
     * requestUrl, but against the user-type endpoint.
     */
    public void getUserType(Map map, final HttpRequestListener requestListener) {
        String url = "https://app.vendor.example/app-api/api/user/getUserType";
        url = requestUrl(url, map);
        final Map<String, String> heads = getBaseHeaders();
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        // The whole reply, including every data field, is written to the log
                        // before parsing on each successful response.
                        LogUtils.d("onResponse", "getUserType" + jsonObj.toString());
                        try {
                            int code = jsonObj.getInt("code");
                            String msg = jsonObj.getString("msg");
                            JSONObject data = null;
                            if (jsonObj.has("data")) {
                                data = jsonObj.getJSONObject("data");
                            }
                            // A ResponseData is produced even when code reports an error from the
                            // server. Only a JSON failure turns the result into null.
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

    /**
     * Posts to enterApp with the URL built from the map by requestUrl. Success and failure reach
     * the listener exactly as in update.
     */
    public void enterApp(Map map, final HttpRequestListener requestListener) {
        String url = "https://app.vendor.example/app-api/api/user/enterApp";
        url = requestUrl(url, map);
        final Map<String, String> heads = getBaseHeaders();
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, null,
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
                            // The raw data object is passed through. A data value that is not a
                            // JSON object throws above, and the listener gets null.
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

    /**
     * Same flow as enterApp, but against exitApp. Nothing in this class ties the two calls
     * together or checks the order they are made in.
     */
    public void exitApp(Map map, final HttpRequestListener requestListener) {
        String url = "https://app.vendor.example/app-api/api/user/exitApp";
        url = requestUrl(url, map);
        final Map<String, String> heads = getBaseHeaders();
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, null,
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
                            // As in the other envelope calls, a present-but-null data value ends
                            // in the catch block, not in a ResponseData with null data.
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

    /**
     * Posts a toy submission. The map is used only to build the URL through requestUrl, and the
     * request has no body.
     */
    public void submitToy(Map map, final HttpRequestListener requestListener) {
        String url = "https://app.vendor.example/app-api/api/user/toy/submitToy";
        url = requestUrl(url, map);
        final Map<String, String> heads = getBaseHeaders();
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, null,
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
                            // The payload is the raw data object. If data is absent, the
                            // ResponseData simply carries null.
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

    /**
     * Lists one user's toys by GET, with "userId" as a Long path segment: 7L gives .../toy/list/7.
     * An Integer value fails the cast and throws here. The map is not passed to requestUrl, so all
     * keys other than userId are ignored.
     */
    public void getToyList(Map map, final HttpRequestListener requestListener) {
        String url = "https://app.vendor.example/app-api/api/user/toy/list";
        url = url + "/" + ((Long) map.get("userId")).longValue();
        final Map<String, String> heads = getBaseHeaders();
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        try {
                            int code = jsonObj.getInt("code");
                            String msg = jsonObj.getString("msg");
                            // Starts empty, so a reply without data still produces a ResponseData
                            // holding an empty list rather than null.
                            List<ProductInfo> toyList = new ArrayList<ProductInfo>();
                            if (jsonObj.has("data")) {
                                // Here data must be a JSON array. An object or null in its place
                                // throws, and the listener gets null.
                                JSONArray dataArray = jsonObj.getJSONArray("data");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject itemObj = dataArray.getJSONObject(i);
                                    // Each element goes to ProductInfo's JSONObject constructor in
                                    // server order. A non-object element throws and discards every
                                    // item already built.
                                    toyList.add(new ProductInfo(itemObj));
                                }
                            }
                            ResponseData status = new ResponseData(code, msg, toyList);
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
     * Sends a bare POST to vanishAccount. The map reaches neither the URL, the body nor the
     * headers, so the request carries only what getBaseHeaders supplies.
     */
    public void vanishAccount(Map map, final HttpRequestListener requestListener) {
        String url = "https://app.vendor.example/app-api/api/user/vanishAccount";
        final Map<String, String> heads = getBaseHeaders();
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        try {
                            int code = jsonObj.getInt("code");
                            String msg = jsonObj.getString("msg");
                            // Any data in the reply is ignored. Only code and msg are passed on,
                            // with a null payload, so this call never trips over a null or oddly
                            // typed data value.
                            ResponseData status = new ResponseData(code, msg, null);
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
     * Takes the user id directly as a long, so there is no Long cast to fail as in the map-based
     * methods. The id is appended to the path: 42 gives .../getYunxin/42.
     */
    public void getYunxin(long userId, final HttpRequestListener requestListener) {
        String url = "https://app.vendor.example/app-api/api/user/getYunxin/" + userId;
        final Map<String, String> heads = getBaseHeaders();
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        try {
                            int code = jsonObj.getInt("code");
                            String msg = jsonObj.getString("msg");
                            // Stays null when data is absent, so a reply without data gives a
                            // ResponseData whose payload is null rather than an empty UserInfo.
                            UserInfo userInfo = null;
                            if (jsonObj.has("data")) {
                                JSONObject dataObj = jsonObj.getJSONObject("data");
                                userInfo = new UserInfo(dataObj);
                            }
                            // Unlike most calls here, the payload is a parsed UserInfo rather than
                            // the raw JSON object.
                            ResponseData status = new ResponseData(code, msg, userInfo);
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
     * Fetches a ranking by GET, with the URL built from the map by requestUrl. The reply is
     * reduced to a list of RankingUserInfo.
     */
    public void getPlaySortList(Map map, final HttpRequestListener requestListener) {
        String url = "https://app.vendor.example/app-api/api/user/getPlaySortList";
        url = requestUrl(url, map);
        final Map<String, String> heads = getBaseHeaders();
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        try {
                            int code = jsonObj.getInt("code");
                            String msg = jsonObj.getString("msg");
                            List<RankingUserInfo> userList = new ArrayList<RankingUserInfo>();
                            if (jsonObj.has("data")) {
                                // The list sits one level down, in data.userPlayRecords. If data
                                // is present but lacks that key, getJSONArray throws and the
                                // listener gets null rather than an empty list.
                                JSONObject dataObj = jsonObj.getJSONObject("data");
                                JSONArray userArray = dataObj.getJSONArray("userPlayRecords");
                                for (int i = 0; i < userArray.length(); i++) {
                                    JSONObject itemObj = userArray.getJSONObject(i);
                                    // Each record is parsed by RankingUserInfo's constructor. A
                                    // non-object entry aborts the whole ranking.
                                    RankingUserInfo userInfo = new RankingUserInfo(itemObj);
                                    userList.add(userInfo);
                                }
                            }
                            // Every other field of data is dropped. Only the records, in the order
                            // the server sent them, reach the caller.
                            ResponseData status = new ResponseData(code, msg, userList);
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
     * Posts a phone-number change with no body. The map is used only to build the URL through
     * requestUrl, and no field is checked before sending.
     */
    public void changePhone(Map map, final HttpRequestListener requestListener) {
        String url = "https://app.vendor.example/app-api/api/user/change/phone";
        url = requestUrl(url, map);
        final Map<String, String> heads = getBaseHeaders();
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, null,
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
                            // The raw data object, or null when the key is absent, is passed on
                            // inside the ResponseData.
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

    /**
     * Same flow as changePhone, but against the email endpoint. The fields travel only through the
     * URL built from the map.
     */
    public void changeEmail(Map map, final HttpRequestListener requestListener) {
        String url = "https://app.vendor.example/app-api/api/user/change/email";
        url = requestUrl(url, map);
        final Map<String, String> heads = getBaseHeaders();
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, null,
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
                            // As elsewhere, code is not inspected here; the caller must read it to
                            // tell success from a server-side rejection.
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

    /**
     * Unlike the other POST calls, this one sends its fields as a form body. The getParams
     * override returns the map, and Volley encodes it into the body of the StringRequest. This is
     * why the map is typed as String to String.
     */
    public void resetPassword(Map<String, String> map, final HttpRequestListener requestListener) {
        String url = "https://app.vendor.example/app-api/api/common/resetPassword";
        final Map<String, String> parameters = map;
        final Map<String, String> heads = getBaseHeaders();
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("onResponse", response);
                        try {
                            // StringRequest delivers raw text, so a non-JSON reply is caught below
                            // and reported as null instead of reaching the error listener.
                            JSONObject jsonObj = new JSONObject(response);
                            int code = jsonObj.getInt("code");
                            String msg = jsonObj.getString("msg");
                            JSONObject data = null;
                            if (jsonObj.has("data")) {
                                data = jsonObj.getJSONObject("data");
                            }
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
                        Log.d("onErrorResponse", "onErrorResponse");
                        if (requestListener != null) {
                            requestListener.responseWithData(null);
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Returned as given. Volley skips the body when this is null or empty, so then the
                // server receives no fields at all.
                return parameters;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return heads;
            }
        };
        sendRequest(postRequest);
    }
}
