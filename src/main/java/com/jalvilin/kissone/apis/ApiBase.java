package com.jalvilin.kissone.apis;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.UserInfo;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared plumbing of the Api classes: one Volley queue per instance, the base headers (the
 * signed-in user's token), query strings, and the server setting.
 *
 * Server setting: when the system property "kissone.server" is set (for example
 * "http://127.0.0.1:8080"), every URL that starts with one of the hosts below has that prefix
 * replaced by it. Unset, URLs stay as written. The request queues and the downloaders all go
 * through rewriteUrl.
 */
public class ApiBase {
    public static final String SERVER_PROPERTY = "kissone.server";
    private static final String[] SERVER_PREFIXES = {
            "https://app.toyvendor.example",
            "https://app.toyshop.example",
            "https://app.vendor.example",
            "http://203.0.113.10",
            "http://203.0.113.18:9191",
            "https://v2.alapi.cn",
            "http://control-h5.example",
    };
    private static final String REQ_TAG = "req_tag";

    protected Context context;
    protected RequestQueue requestQueue;

    public ApiBase(Context context) {
        this.context = context;
        this.requestQueue = newRequestQueue(context);
    }

    /**
     * A Volley queue whose HTTP stack applies rewriteUrl to every request.
     */
    public static RequestQueue newRequestQueue(Context context) {
        return Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return ApiBase.rewriteUrl(originalUrl);
            }
        }));
    }

    /**
     * Points the code's hosts at the server named by the "kissone.server" property, if it is set.
     */
    public static String rewriteUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (url == null || TextUtils.isEmpty(server)) {
            return url;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        for (String prefix : SERVER_PREFIXES) {
            if (url.startsWith(prefix)
                    && (url.length() == prefix.length() || "/?#".indexOf(url.charAt(prefix.length())) >= 0)) {
                return server + url.substring(prefix.length());
            }
        }
        return url;
    }

    /**
     * A new map on each call, so a caller may add to it. It carries the signed-in user's token.
     */
    public Map<String, String> getBaseHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(context);
        if (userInfo != null && !TextUtils.isEmpty(userInfo.token)) {
            headers.put("token", userInfo.token);
        }
        return headers;
    }

    /**
     * Appends the parameters as a query string, keys and values percent-encoded. Values may be of
     * any type; null values are left out.
     */
    public String requestUrl(String url, Map params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        char separator = url.indexOf('?') >= 0 ? '&' : '?';
        for (Object item : params.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            if (entry.getValue() == null) {
                continue;
            }
            builder.append(separator)
                    .append(Uri.encode(String.valueOf(entry.getKey())))
                    .append('=')
                    .append(Uri.encode(String.valueOf(entry.getValue())));
            separator = '&';
        }
        return builder.toString();
    }

    /**
     * Queues the request with a 15 s timeout and no retry (a retried POST would be sent twice).
     */
    public void sendRequest(Request request) {
        request.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(REQ_TAG);
        requestQueue.add(request);
    }

    /**
     * Adds the signing headers for apiPath: "timestamp" (ms) and "sign", the MD5 hex of the path,
     * the parameters sorted by key as k=v joined by &, and the timestamp.
     */
    public void setSignMap(String apiPath, Map params, Map headers) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        List<String> pairs = new ArrayList<String>();
        if (params != null) {
            for (Object item : params.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                pairs.add(entry.getKey() + "=" + entry.getValue());
            }
        }
        Collections.sort(pairs);
        String plain = apiPath + "?" + TextUtils.join("&", pairs) + "&timestamp=" + timestamp;
        headers.put("timestamp", timestamp);
        headers.put("sign", md5(plain));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
