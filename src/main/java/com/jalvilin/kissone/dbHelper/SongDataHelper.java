/*
 * Keeps saved songs in one SQLite table and lists them newest first. Songs are keyed by the
 * numeric Song.id: insert writes it as text into the songId column, delete matches it as text and
 * getAllItems parses it back to a long, so all three must keep that form. Each method opens the
 * database, runs one statement and closes it, setting mDB back to null.
 */
package com.jalvilin.kissone.dbHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvilin.kissone.dataModels.Song;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SongDataHelper extends SQLiteOpenHelper {

    private static Integer Version = 1;

    /**********数据库表字段***********/
    private final String TABLENAME = "songs_table";
    private final String TABLE_COLUM_ID = "id";
    private final String TABLE_COLUM_NAME = "name";
    private final String TABLE_COLUM_SONGID = "songId";
    private final String TABLE_COLUM_SINGER = "singer";
    private final String TABLE_COLUM_DURATION = "duration";
    private final String TABLE_COLUM_PATH = "path";
    private final String TABLE_COLUM_CREATED_TIME = "createdTime";
    private final String TABLE_COLUM_ALBUMNAME = "albumName";

    /**
     * Handle for the current call only; each method closes it and sets it to null.
     */
    private SQLiteDatabase mDB;

    /**
     * Column names must equal the TABLE_COLUM constants used by insert and the cursor lookups.
     */
    private String createTableSQL(){
        return String.format(" Create table if not exists %s(" +
                        "id integer primary key autoincrement," +
                        "name varchar(50)," +
                        "songId varchar(50)," +
                        "singer varchar(50)," +
                        "duration integer," +
                        "path varchar(200)," +
                        "createdTime bigint," +
                        "albumName varchar(50))",
                TABLENAME);
    }


    public SongDataHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                         int version) {
        super(context, name, factory, version);
    }

    public SongDataHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public SongDataHelper(Context context, String name) {
        this(context, name, Version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) throws SQLException {
        db.execSQL(createTableSQL());
    }

    /**
     * Runs when an existing file has a lower version, and does nothing, so an existing table keeps
     * its original columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 插入歌曲
     * @param song
     */
    public void insert(Song song) {
        if (mDB == null) mDB = this.getWritableDatabase();
        // createdTime is stamped with the current time in milliseconds, and getAllItems sorts by
        // it. Song.cover and Song.songId are not stored.
        Date today = new Date();
        long nowTimestamp = today.getTime();
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_NAME, song.name);
        // Stores id as decimal text; for example, id 42 becomes 42 in the songId column, which
        // deleteSong and getAllItems then match and parse.
        values.put(TABLE_COLUM_SONGID, song.id + "");
        values.put(TABLE_COLUM_SINGER, song.singer);
        values.put(TABLE_COLUM_DURATION, song.duration);
        values.put(TABLE_COLUM_PATH, song.path);
        values.put(TABLE_COLUM_CREATED_TIME, nowTimestamp);
        values.put(TABLE_COLUM_ALBUMNAME, song.albumName);
        mDB.insert(TABLENAME, null, values);
        mDB.close();
        mDB = null;
    }

    /**
     * 删除歌曲
     * @param song
     */
    public void deleteSong(Song song) {
        if (mDB == null) mDB = this.getWritableDatabase();
        // Removes every row with this id, so a song inserted twice goes in one call.
        mDB.delete(TABLENAME, TABLE_COLUM_SONGID + "=?", new String[] {"" + song.id});
        mDB.close();
        mDB = null;
    }

    /**
     * 获取全部歌曲列表
     * @return
     */
    public List<Song> getAllItems()
    {
        if (mDB == null) mDB = this.getReadableDatabase();

        // Descending createdTime lists the most recent insert first.
        String sql = String.format("select * from %s order by %s %s",
                TABLENAME, TABLE_COLUM_CREATED_TIME, "DESC");

        Cursor result = mDB.rawQuery(sql, null);
        Song song;
        List<Song> songList = new ArrayList<>();
        while (result.moveToNext()) {
            String songid = result.getString(result.getColumnIndex(
                    TABLE_COLUM_SONGID));
            song = new Song();
            song.name = result.getString(result.getColumnIndex(
                            TABLE_COLUM_NAME));
            song.singer = result.getString(result.getColumnIndex(
                            TABLE_COLUM_SINGER));
            song.duration = result.getInt(result.getColumnIndex(
                            TABLE_COLUM_DURATION));
            // Reverses the text form written by insert, and text that is not a decimal long would
            // throw NumberFormatException here.
            song.id = Long.parseLong(songid);
            song.path = result.getString(result.getColumnIndex(
                            TABLE_COLUM_PATH));
            song.albumName = result.getString(result.getColumnIndex(
                    TABLE_COLUM_ALBUMNAME));
            // The stored millisecond value comes back as its decimal text.
            song.createdTime = result.getString(result.getColumnIndex(
                    TABLE_COLUM_CREATED_TIME));
            songList.add(song);
        }
        result.close();
        mDB.close();
        mDB = null;
        // Each Song has id set but songId, cover and size unset, and an empty table gives an empty
        // list.
        return songList;
    }
}
