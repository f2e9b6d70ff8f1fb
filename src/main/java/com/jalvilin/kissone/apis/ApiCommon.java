/*
 * Wraps each server call of this area in one method. Each method builds a Volley request, attaches
 * the base headers and parameters, queues it, and then turns the reply into a ResponseData or null
 * for the caller's HttpRequestListener. Replies are read as a JSON envelope with an integer code,
 * a string msg and an optional data member, and each method converts data in its own way: a
 * UserInfo, a VersionInfo, a list of RankingUserInfo, a raw JSONObject or JSONArray, a string, or
 * nothing. Network errors and envelopes that fail to parse both reach the listener as null. The
 * two uploads add a MultipartRequest straight to the queue with a longer retry policy, while the
 * other calls go through sendRequest from ApiBase.
 */
package com.jalvilin.kissone.apis;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.jalvilin.kissone.dataModels.RankingUserInfo;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.dataModels.VersionInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields of its own; requestQueue, getBaseHeaders, requestUrl and sendRequest used
 * below all come from ApiBase.
 */
public class ApiCommon extends ApiBase {

    /**
     * The Context goes only to ApiBase, which supplies the queue and helpers that every method
     * here depends on.
     */
    public ApiCommon(Context context) {
        super(context);
    }

    /**
     * 上传头像
     * @param file
     */
    public void uploadFile(final File file, final int type, final HttpRequestListener requestListener) {
        // Uploads a File as a multipart request. The caller's type value is passed to
        // MultipartRequest unchanged, and on success the listener gets a ResponseData whose
        // payload is the data member as a string.
        String url = "https://app.toyvendor.example/toy-api/api/common/upload/headimg";
        // The error listener comes first here, unlike the StringRequest and JsonObjectRequest
        // calls below, because that is the argument order this constructor takes. The success
        // listener is raw, so the reply arrives as Object and is cast to String.
        MultipartRequest request = new MultipartRequest(url, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error", "error");
                // A failed transport, including a timeout after the retry set below, reaches the
                // caller as null with no error detail attached.
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }

            }

        }, new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                Log.d("onResponse", "onResponse");
                String jsonString = (String) response;

                try {
                    // A reply that is not a JSON object, or that lacks code or msg, throws
                    // JSONException and ends in the null callback in the catch block instead of
                    // producing a ResponseData.
                    JSONObject jsonObj = new JSONObject(jsonString);
                    int code = jsonObj.getInt("code");
                    String msg = jsonObj.getString("msg");
                    // Defaults to an empty string, so the payload is a string even when data is
                    // absent; on Android, getString also turns a nested object or number into its
                    // text form.
                    String data = "";
                    if (jsonObj.has("data")) {
                        data = jsonObj.getString("data");
                    }
                    ResponseData responseData = new ResponseData(code, msg, data);
                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (requestListener != null) {
                        requestListener.responseWithData(null);
                    }
                }
            }
        },file, type) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return null;
            }
        };
        // Uploads get a 60 s initial timeout and one retry. With Volley's default backoff
        // multiplier of 1, the retry's timeout is 60000 + 60000 × 1 = 120000 ms, so a dead
        // connection can hold the callback for about three minutes before null arrives.
        request.setRetryPolicy(new DefaultRetryPolicy(60*1000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Both upload methods use this tag, so requestQueue.cancelAll on it cancels them together;
        // a cancelled Volley request calls neither listener.
        request.setTag("req_tag");
        // Added to the queue directly rather than through sendRequest, so whatever sendRequest
        // does for the other calls does not happen for uploads.
        requestQueue.add(request);
    }
    /**
     * 上传头像
     * @param bitmap
     */
    public void uploadIcon(final Bitmap bitmap, final HttpRequestListener requestListener) {
        // Follows the same flow as uploadFile but sends a Bitmap, and the type argument is fixed
        // at 2 instead of coming from the caller.
        String url = "https://app.toyvendor.example/toy-api/api/common/upload/headimg";
        MultipartRequest request = new MultipartRequest(url, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error", "error");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }

            }

        }, new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                Log.d("onResponse", "onResponse");
                String jsonString = (String) response;

                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    int code = jsonObj.getInt("code");
                    String msg = jsonObj.getString("msg");
                    String data = "";
                    if (jsonObj.has("data")) {
                        data = jsonObj.getString("data");
                    }
                    ResponseData responseData = new ResponseData(code, msg, data);
                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (requestListener != null) {
                        requestListener.responseWithData(null);
                    }
                }
            }
        },bitmap, 2) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return null;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(60*1000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag("req_tag");
        requestQueue.add(request);
    }
    /**
     * 登录
     * @param params
     */
    public void commonLogin(final Map<String, String> params, final HttpRequestListener requestListener){
        // Password login. The params map becomes the form-encoded POST body through getParams, and
        // a data member, when present, is turned into a UserInfo.
        String url = "https://app.toyvendor.example/toy-api/api/common/loginByPassword";
        // Headers are read once here and captured as final, so the anonymous request can return
        // the same map from getHeaders whenever Volley asks for it.
        final Map<String, String> headers = getBaseHeaders();

        // StringRequest leaves parsing to the listener, so a reply that is not JSON lands in the
        // JSONException branch rather than in the error listener.
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("onResponse",response);
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    int code = jsonObj.getInt("code");
                    String msg = jsonObj.getString("msg");
                    UserInfo userInfo = null;
                    if (jsonObj.has("data")) {
                        // data must be a JSON object. If it is JSON null or another type,
                        // getJSONObject throws and the caller receives null, not a ResponseData
                        // with a null user.
                        JSONObject data = jsonObj.getJSONObject("data");
                        userInfo = new UserInfo(data);
                    }

                    // Without a data member the payload is a null UserInfo, so callers need to
                    // check both code and the payload before using the user.
                    ResponseData responseData = new ResponseData(code,  msg, userInfo);
                    if (requestListener != null){
                        requestListener.responseWithData(responseData);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (requestListener != null){
                        requestListener.responseWithData(null);
                    }
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("onErrorResponse", "onErrorResponse");
                if (requestListener != null){
                    requestListener.responseWithData(null);
                }

            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes this map as UTF-8 for the POST body; a null or empty map
                // sends no body at all.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Returns the map read when commonLogin was called, so header values that change
                // after that point are not picked up by this request.
                return headers;
            }
        };
        sendRequest(request);
    }


    /**
     * 忘记密码-重置密码
     */
    public void resetPassword(final Map<String, String> params, final HttpRequestListener requestListener){
        // Resets a forgotten password using the same form-POST shape as commonLogin, but hands
        // back data as a raw JSONObject instead of a UserInfo.
        String url = "https://app.toyvendor.example/toy-api/api/common/resetPassword";
        final Map<String, String> headers = getBaseHeaders();

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("onResponse",response);
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    int code = jsonObj.getInt("code");
                    String msg = jsonObj.getString("msg");
                    // Stays null when the reply has no data member, so the payload can be null
                    // even when code reports success.
                    JSONObject data = null;
                    if (jsonObj.has("data")) {
                        data = jsonObj.getJSONObject("data");
                    }
                    ResponseData responseData = new ResponseData(code,  msg, data);
                    if (requestListener != null){
                        requestListener.responseWithData(responseData);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (requestListener != null){
                        requestListener.responseWithData(null);
                    }
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("onErrorResponse", "onErrorResponse");
                if (requestListener != null){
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
     * 发送验证码
     */
    public void sendCode(Map params, final HttpRequestListener requestListener) {
        // Sends a verification code. Unlike the form posts above, this JsonObjectRequest gets its
        // parameters only through the URL built by requestUrl and has a null JSON body.
        String url = "https://app.toyvendor.example/toy-api/api/common/sendCode";
        // The value returned by requestUrl replaces url, so the constant above is only the
        // starting point for the address actually requested.
        url = requestUrl(url, params);
        final Map<String, String> headers = getBaseHeaders();

        // JsonObjectRequest parses the body itself, so a reply that is not JSON goes to the error
        // listener rather than to the catch block below.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // code and msg are required here; if either is missing, the call throws and
                    // the caller is told null.
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    JSONObject data = null;
                    if (jsonObject.has("data")) {
                        data = jsonObject.getJSONObject("data");
                    }
                    ResponseData responseData = new ResponseData(code, msg, data);
                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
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
     * 验证验证码
     */
    public void checkCode(Map params, final HttpRequestListener requestListener) {
        // Checks a verification code. Only code and msg are read and the ResponseData payload is
        // always null, so the caller must read success from code.
        String url = "https://app.toyvendor.example/toy-api/api/common/check/code";
        url = requestUrl(url, params);

        final Map<String, String> headers = getBaseHeaders();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    ResponseData responseData = new ResponseData(code, msg, null);
                    if (requestListener != null){
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (requestListener != null){
                        requestListener.responseWithData(null);
                    }
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("onResponse","error");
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
     * 发送邮箱验证码
     */
    public void sendEmailCode(final Map params, final HttpRequestListener requestListener) {
        // Sends an email verification code. The URL is built from params the same way as in
        // sendCode, and data is reported as a raw JSONObject, or null when absent.
        String url = "https://app.toyvendor.example/toy-api/api/common/sendEmailCode";
        url = requestUrl(url, params);
        final Map<String, String> headers = getBaseHeaders();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    JSONObject data = null;
                    if (jsonObject.has("data")) {
                        data = jsonObject.getJSONObject("data");
                    }
                    ResponseData responseData = new ResponseData(code, msg, data);
                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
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
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        sendRequest(request);
    }
    /**
     * 验证邮箱验证码
     */
    public void checkEmailCode(Map params, final HttpRequestListener requestListener) {
        // Checks an email code. As with checkCode, the ResponseData carries no payload and any
        // data in the reply is ignored.
        String url = "https://app.toyvendor.example/toy-api/api/common/check/email";
        url = requestUrl(url, params);

        final Map<String, String> headers = getBaseHeaders();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    ResponseData responseData = new ResponseData(code, msg, null);
                    if (requestListener != null){
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (requestListener != null){
                        requestListener.responseWithData(null);
                    }
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("onResponse","error");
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
     * 注册
     */
    public void registerUser(Map params, final HttpRequestListener requestListener) {
        // Registers a user with params in the URL. If the reply has data, the created account
        // comes back as a UserInfo, the same payload type as the two login calls.
        String url = "https://app.toyvendor.example/toy-api/api/common/register";
        url = requestUrl(url, params);

        final Map<String, String> headers = getBaseHeaders();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    UserInfo userInfo = null;
                    if (jsonObject.has("data")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        userInfo = new UserInfo(data);
                    }
                    ResponseData responseData = new ResponseData(code, msg, userInfo);
                    if (requestListener != null){
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (requestListener != null){
                        requestListener.responseWithData(null);
                    }
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("onResponse","error");
                if (requestListener != null){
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
     * 获取首页数据
     */
    public void getHomeData(final Map<String, String> params, final HttpRequestListener requestListener) {
        // Fetches the home data with a GET whose URL comes from requestUrl; the data member is
        // handed back as a raw JSONObject.
        String url = "https://app.toyvendor.example/toy-api/api/common/getHomeData";
        url = requestUrl(url, params);
        final Map<String, String> headers = getBaseHeaders();

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("onResponse",response);
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    int code = jsonObj.getInt("code");
                    String msg = jsonObj.getString("msg");
                    JSONObject data = null;
                    if (jsonObj.has("data")) {
                        data = jsonObj.getJSONObject("data");
                    }
                    ResponseData responseData = new ResponseData(code, msg, data);
                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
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
     * 获取开黑首页数据
     */
    public void getPlayHomeData(Map<String, String> params, final HttpRequestListener requestListener) {
        // Fetches the play-home data with a JsonObjectRequest GET and returns data as a
        // JSONObject, or null when the reply has none.
        String url = "https://app.toyvendor.example/toy-api/api/common/getPlayHomeData";
        url = requestUrl(url, params);

        final Map<String, String> headers = getBaseHeaders();

        // The null third argument is the request JSON, so this GET sends no body and relies
        // entirely on the URL built above.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    JSONObject data = null;
                    if (jsonObject.has("data")) {
                        data = jsonObject.getJSONObject("data");
                    }
                    ResponseData responseData = new ResponseData(code, msg, data);
                    if (requestListener != null){
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (requestListener != null){
                        requestListener.responseWithData(null);
                    }
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("onResponse","error");
                if (requestListener != null){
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
     * 获取开黑排行榜列表
     */
    public void getPlaySortList(Map params, final HttpRequestListener requestListener) {
        // Fetches the ranking list. This is the only method that walks an array: each entry of
        // data.userPlayRecords becomes a RankingUserInfo.
        String url = "https://app.toyvendor.example/toy-api/api/common/getPlaySortList";
        url = requestUrl(url, params);

        final Map<String, String> headers = getBaseHeaders();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    // Starts as an empty list, so a reply with no data member yields an empty list
                    // rather than null.
                    List<RankingUserInfo> userInfos = new ArrayList<RankingUserInfo>();
                    if (jsonObject.has("data")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // Once data is present, userPlayRecords is required; if it is missing or
                        // is not an array, the whole reply is reported as null.
                        JSONArray userPlayRecords = data.getJSONArray("userPlayRecords");
                        // Order is kept, so a reply with three records gives a list of three
                        // RankingUserInfo in the server's order. One malformed entry throws and
                        // discards the entries already built.
                        for(int i=0; i<userPlayRecords.length(); i++){
                            JSONObject userInfoNode = userPlayRecords.getJSONObject(i);
                            RankingUserInfo userInfo = new RankingUserInfo(userInfoNode);
                            userInfos.add(userInfo);
                        }
                    }
                    ResponseData responseData = new ResponseData(code, msg, userInfos);
                    if (requestListener != null){
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (requestListener != null){
                        requestListener.responseWithData(null);
                    }
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("onResponse","error");
                if (requestListener != null){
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
     *获取版本信息
     */
    public void getAndroidVersionInfo(final Map<String, String> params, final HttpRequestListener requestListener) {
        // Reads the Android version info with a GET StringRequest; data, when present, is wrapped
        // in a VersionInfo.
        String url = "https://app.toyvendor.example/toy-api/api/common/getAndroidVersionInfo";
        url = requestUrl(url, params);
        final Map<String, String> headers = getBaseHeaders();

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("onResponse",response);
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    int code = jsonObj.getInt("code");
                    String msg = jsonObj.getString("msg");
                    VersionInfo versionInfo = null;
                    if (jsonObj.has("data")) {
                        JSONObject data = jsonObj.getJSONObject("data");
                        // VersionInfo is built only from a JSON object; JSON null or another type
                        // in data throws, and the caller sees null.
                        versionInfo = new VersionInfo(data);
                    }
                    ResponseData responseData = new ResponseData(code, msg, versionInfo);
                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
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
     * 微信登录
     */
    public void wxLogin(final Map<String, String> params, final HttpRequestListener requestListener) {
        // Logs in with params built into the URL and, like commonLogin, turns data into a
        // UserInfo. Here the reply is parsed by JsonObjectRequest rather than by hand.
        String url = "https://app.toyvendor.example/toy-api/api/common/wxLogin";
        url = requestUrl(url, params);

        final Map<String, String> headers = getBaseHeaders();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    UserInfo userInfo = null;
                    if (jsonObject.has("data")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        userInfo = new UserInfo(data);
                    }
                    ResponseData responseData = new ResponseData(code, msg, userInfo);
                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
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
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        sendRequest(request);
    }
    /**
     * 获取牛逼玩家列表
     */
    public void getPowerfulPlayer(Map<String, String> params, final HttpRequestListener requestListener) {
        // Fetches the powerful-player list with GET. Unlike getPlaySortList it does no mapping, so
        // the payload is the raw array from data.
        String url = "https://app.toyvendor.example/toy-api/api/common/getPowerfulPlayer";
        url = requestUrl(url, params);
        final Map<String, String> headers = getBaseHeaders();

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("onResponse",response);
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    int code = jsonObj.getInt("code");
                    String msg = jsonObj.getString("msg");
                    // Typed as JSONArray, unlike the JSONObject payloads elsewhere, so callers
                    // must cast the payload according to which method they called.
                    JSONArray data = null;
                    if (jsonObj.has("data")) {
                        // data must be an array here; an object in its place throws and the caller
                        // receives null.
                        data = jsonObj.getJSONArray("data");
                    }
                    ResponseData responseData = new ResponseData(code, msg, data);
                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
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
        // Handed to the base class's sendRequest, as every method here does except the two
        // uploads.
        sendRequest(request);
    }


}
