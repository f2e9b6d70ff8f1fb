/*
 * Sends one Volley request per method to the server's game endpoints and hands each reply back
 * through an HttpRequestListener. Every method follows the same path: build the URL with
 * requestUrl from the fixed address and the caller's params, take the base headers, wrap both in a
 * StringRequest or JsonObjectRequest, and pass it to sendRequest. The response listener reads the
 * top-level code and msg and turns data into a list of GameInfo or a raw JSONObject inside a
 * ResponseData. A network error or a JSON failure delivers null instead, so a non-null listener
 * hears back with either a ResponseData or null.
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
import com.jalvilin.kissone.dataModels.GameInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiGame extends ApiBase {
    public ApiGame(Context context) {
        super(context);
    }

    /**
     * Fetches the game list with a GET and parses the raw string here, so a body that is not valid
     * JSON lands in the catch below and reaches the listener as null rather than as a Volley
     * error.
     */
    public void getGameList(final Map params, final HttpRequestListener requestListener) {
        String url = "https://app.toyshop.example/shop-api/api/game/list";

        // The returned string replaces the fixed address, so params must be complete before this
        // call; changing the map afterwards cannot alter the URL already built.
        url = requestUrl(url, params);

        // Headers are taken once and the same map is returned each time Volley calls getHeaders,
        // retries included; its keys and values must be Strings, since it is handed out as
        // Map<String, String> without a check.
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

                            List<GameInfo> list = new ArrayList<>();
                            // A missing data member yields an empty list, not null, so callers can
                            // iterate without a null check; data that is present but JSON null or
                            // not an array throws, and the listener gets null.
                            if (object.has("data")) {
                                JSONArray jsonArray = object.getJSONArray("data");
                                // Every element must be a JSON object: data [{...}, {...}] gives
                                // two GameInfo in server order, while [{...}, 5] throws on the
                                // second element and discards the whole reply.
                                for (int i=0; i<jsonArray.length(); i++) {
                                    JSONObject gameJson = jsonArray.getJSONObject(i);
                                    GameInfo info = new GameInfo(gameJson);
                                    list.add(info);
                                }
                            }

                            // Code and msg are passed on as received, so a server failure code
                            // still arrives as a non-null ResponseData and the caller must check
                            // code itself.
                            ResponseData data = new ResponseData(code, msg, list);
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
                // as null; the VolleyError is not passed on.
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
     * Reads the user's game index number with a GET through JsonObjectRequest, which parses the
     * body itself, so a non-JSON body goes to the error listener rather than to the catch block.
     */
    public void getUserGameIndexNo(final Map params, final HttpRequestListener requestListener) {
        String url = "https://app.toyshop.example/shop-api/api/game/getUserGameIndexNo";

        url = requestUrl(url, params);

        final Map headers = getBaseHeaders();

        // The null JSON argument means no request body is sent; the request carries only the URL
        // from requestUrl and the base headers.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    JSONObject object = null;
                    // Without data the ResponseData holds a null object; if data is present but
                    // JSON null or not an object, getJSONObject throws and the listener gets null
                    // instead.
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
     * Posts to enterGame with no body, so params reach the server only through the URL built by
     * requestUrl; the reply's data object is passed on unparsed.
     */
    public void enterGame(final Map params, final HttpRequestListener requestListener) {
        String url = "https://app.toyshop.example/shop-api/api/game/enterGame";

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
     * Same flow as enterGame against the exitGame address: data, if present, goes to the listener
     * as a raw JSONObject, and any failure becomes null.
     */
    public void exitGame(final Map params, final HttpRequestListener requestListener) {
        String url = "https://app.toyshop.example/shop-api/api/game/exitGame";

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
     * Posts a play record and is the only method here that also passes its params and headers to
     * setSignMap before the request is built.
     */
    public void submitPlayRecord(final Map params, final HttpRequestListener requestListener) {
        String url = "https://app.toyshop.example/shop-api/api/game/submitPlayRecord";

        url = requestUrl(url, params);

        final Map headers = getBaseHeaders();
        // setSignMap receives the same headers map that getHeaders returns later, so it must run
        // after getBaseHeaders; its first argument is the endpoint path, matching the tail of the
        // URL above.
        setSignMap("game/submitPlayRecord", params, headers);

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
}
