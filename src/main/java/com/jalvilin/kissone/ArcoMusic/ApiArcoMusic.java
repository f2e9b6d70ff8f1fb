package com.jalvilin.kissone.ArcoMusic;

import android.content.Context;

import com.jalvilin.kissone.apis.ApiMusic;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.interfaces.HttpRequestListener;

import java.util.Map;

import org.json.JSONObject;

/**
 * The music search used by SearchMusicActivity, built on ApiMusic: search hands on ApiMusic's song
 * list, getURL the song's file URL (data.url of the music/url reply) as a String. getURL gives
 * null when the request failed or the reply holds no URL. cancelAll is ApiMusic's.
 */
public class ApiArcoMusic extends ApiMusic {

    public ApiArcoMusic(Context context) {
        super(context);
    }

    public void search(Map<String, String> params, HttpRequestListener requestListener) {
        searchMusic(params, requestListener);
    }

    public void getURL(Map<String, String> params, final HttpRequestListener requestListener) {
        detailMusic(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                String url = null;
                if (responseData != null && responseData.data instanceof JSONObject) {
                    JSONObject data = ((JSONObject) responseData.data).optJSONObject("data");
                    if (data != null && data.optString("url").length() > 0) {
                        url = data.optString("url");
                    }
                }
                if (requestListener != null) {
                    requestListener.responseWithData(url == null ? null : new ResponseData(responseData.code, responseData.message, url));
                }
            }
        });
    }
}
