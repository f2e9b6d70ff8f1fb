/*
 * Serializable song record, built either empty for SongDataHelper to fill from its table, or from
 * a JSON object.
 */
package com.jalvilin.kissone.dataModels;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Song implements Serializable {
    public String songId;
    public long id;
    public long albumId;
    public long size;
    public int duration;
    public String name;
    public String albumName;
    public String cover;
    public String singer;
    public String path;
    public String createdTime;

    public int localThumbIndex;
    /**
     * Starts true, and neither constructor changes it.
     */
    public boolean isDownLoad = true;
    public boolean checked;

    public Song() {

    }

    /**
     * JSON errors are not caught here: a missing key or wrong type throws JSONException to the
     * caller and no Song is built. The id key is read twice, as a long into id and as text into
     * songId.
     */
    public Song(JSONObject json) throws JSONException {
        duration = json.getInt("duration");
        id = json.getLong("id");
        songId = json.getString("id");
        name = json.getString("name");
        cover = json.getString("cover");
        albumName = json.getString("name");
        singer = json.getString("singer");
    }
}
