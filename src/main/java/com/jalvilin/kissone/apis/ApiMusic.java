/*
 * Wraps HTTP calls to a music web API on a Volley request queue. searchMusic posts form parameters
 * and turns the reply's data.songs array into a list of Song objects, while detailMusic sends the
 * parameters as a GET query string and passes the whole JSON reply on. Both report through
 * HttpRequestListener.responseWithData: null on unparsable JSON, and a ResponseData holding the
 * VolleyError on network failure. Both tag their requests so that cancelAll can drop them.
 */
package com.jalvilin.kissone.apis;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalvilin.kissone.dataModels.Song;
import com.jalvilin.kissone.interfaces.HttpRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiMusic {
    /**
     * Built once per instance from the given context; every request this class makes goes onto
     * this queue.
     */
    private RequestQueue requestQueue;
    /**
     * Shared by both request kinds, so cancelAll drops pending searches and detail lookups
     * together.
     */
    private final String REQ_TAG = "music_tag" ;   // 请求标签
    private final String BASE_URL = "https://v2.alapi.cn/api/" ;       // 请求地址的基本url
    public ApiMusic(Context context){
        requestQueue = ApiBase.newRequestQueue(context);
    }

    public void searchMusic(Map<String,String>params,HttpRequestListener requestListener){
        String searchMusicURL = BASE_URL+"music/search" ;
        // With POST, Volley sends the map returned by getParams as a form-encoded body, so the
        // search parameters travel in the body rather than in the URL.
        StringRequest sr = new StringRequest(Request.Method.POST, searchMusicURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d("onResponse", s);
                try {
                    JSONObject object = new JSONObject(s) ;
                    // A missing key or a wrong type among code, data and songs throws
                    // JSONException, which sends null to the listener instead of a partial result.
                    int code = object.getInt("code");
                    JSONObject dataObject = object.getJSONObject("data");
                    JSONArray songsArray = dataObject.getJSONArray("songs");
                    int jsonSize = songsArray.length();
                    List<Song> songList = new ArrayList<>();
                    // An empty songs array yields an empty list, not null.
                    for(int i=0;i<jsonSize;i++){
                        Object preObj = songsArray.get(i);
                        Song currentSong = new Song((JSONObject) preObj);
                        songList.add(currentSong);
                    }
                    // The server's own code is passed through unchanged alongside the list.
                    ResponseData responseData = new ResponseData(code,null,songList);
                    if(requestListener!=null)
                        requestListener.responseWithData(responseData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(requestListener!=null)
                        requestListener.responseWithData(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("onErrorResponse", "onErrorResponse");
                // Network and HTTP failures still deliver a non-null ResponseData, so a listener
                // can tell them apart from the null sent on bad JSON.
                ResponseData responseData = new ResponseData(volleyError);
                if(requestListener!=null)
                    requestListener.responseWithData(responseData);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        sr.setTag(REQ_TAG);
        requestQueue.add(sr);
    }
    public void detailMusic(Map<String,String>params,HttpRequestListener requestListener){
        // The parameters are encoded into the query string, e.g. {id=5} appends ?id=5 to the
        // music/url path.
        String detailMusicURL = buildURI(BASE_URL+"music/url",params).toString() ;
        StringRequest sr = new StringRequest(Request.Method.GET, detailMusicURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d("onResponse", s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Unlike searchMusic, the status is fixed at 200 and the raw JSON object is
                    // handed over without reading the server's own code field.
                    ResponseData responseData = new ResponseData(200,null,jsonObject);
                    if(requestListener!=null)
                        requestListener.responseWithData(responseData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(requestListener!=null)
                        requestListener.responseWithData(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("onErrorResponse", "onErrorResponse");
                ResponseData responseData = new ResponseData(volleyError);
                if(requestListener!=null)
                    requestListener.responseWithData(responseData);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        sr.setTag(REQ_TAG);
        requestQueue.add(sr);
    }

    /**
     * Copies each map entry as an encoded query parameter, in the map's iteration order. params
     * must not be null, and an empty map leaves the URL unchanged.
     */
    private Uri buildURI(String url,Map<String,String>params){
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for(Map.Entry<String ,String>p:params.entrySet()){
            builder.appendQueryParameter(p.getKey(),p.getValue());
        }
        return builder.build();
    }

    /**
     * Cancels every queued or in-flight request carrying REQ_TAG; Volley then skips delivering
     * their responses to the listeners.
     */
    public void cancelAll(){
        requestQueue.cancelAll(REQ_TAG);
    }
}
