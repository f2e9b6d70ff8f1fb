/*
 * Stores recordings in one SQLite table and lists them newest first. Each public operation gets
 * the database from SQLiteOpenHelper, runs one statement or query, then closes it and clears mDB,
 * so no connection stays open between calls. The table is created by onCreate when the database
 * file is first made, and the constructors only pass the name and version on.
 */
package com.jalvilin.kissone.dbHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvilin.kissone.dataModels.RecordInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordDataHelper extends SQLiteOpenHelper {

    /**
     * Schema version used by the two-argument constructor.
     */
    private static Integer Version = 1;

    /**********数据库表字段***********/
    private final String TABLENAME = "audio_table";
    private final String TABLE_COLUM_ID = "id";
    private final String TABLE_COLUM_NAME = "name";
    private final String TABLE_COLUM_DURATION = "duration";
    private final String TABLE_COLUM_PATH = "path";
    private final String TABLE_COLUM_CREATED_TIME = "createdTime";
    private final String TABLE_COLUM_COVER = "cover";

    /**
     * Handle for the current call only; each method sets it, closes it and sets it back to null,
     * so the next call reopens the database.
     */
    private SQLiteDatabase mDB;

    /**
     * The column names here must match the TABLE_COLUM constants, because insert and the cursor
     * lookups use those names.
     */
    private String createTableSQL(){
        return String.format(" Create table if not exists %s(" +
                        "id integer primary key autoincrement," +
                        "name varchar(50)," +
                        "duration integer," +
                        "path varchar(200)," +
                        "createdTime bigint," +
                        "cover varchar(50))",
                TABLENAME);
    }


    public RecordDataHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                                int version) {
        super(context, name, factory, version);
    }

    public RecordDataHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public RecordDataHelper(Context context, String name) {
        this(context, name, Version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) throws SQLException {
        db.execSQL(createTableSQL());
    }

    /**
     * Runs when an existing file has a lower version, and does nothing, so an existing table keeps
     * the columns it was created with.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 插入录音
     * @param record
     */
    public void insert(RecordInfo record) {
        if (mDB == null) mDB = this.getWritableDatabase();
        // createdTime is always set from the current clock in milliseconds, not from
        // record.createTime, and getAllItems sorts by it. record.id is not written, so SQLite
        // assigns the id.
        Date today = new Date();
        long nowTimestamp = today.getTime();
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_NAME, record.name);
        values.put(TABLE_COLUM_DURATION, record.duration);
        values.put(TABLE_COLUM_PATH, record.path);
        values.put(TABLE_COLUM_CREATED_TIME, nowTimestamp);
        values.put(TABLE_COLUM_COVER, record.cover);
        mDB.insert(TABLENAME, null, values);
        mDB.close();
        mDB = null;
    }

    /**
     * 删除录音
     * @param record
     */
    public void deleteRecord(RecordInfo record) {
        if (mDB == null) mDB = this.getWritableDatabase();
        // Removes every row whose name equals record.name, so recordings that share a name go
        // together. A null name becomes the text null through string concatenation.
        mDB.delete(TABLENAME, TABLE_COLUM_NAME + "=?", new String[] {"" + record.name});
        mDB.close();
        mDB = null;
    }

    /**
     * 获取全部录音列表
     * @return
     */
    public List<RecordInfo> getAllItems()
    {
        if (mDB == null) mDB = this.getReadableDatabase();

        // Sorting by createdTime descending puts the most recent insert first.
        String sql = String.format("select * from %s order by %s %s",
                TABLENAME, TABLE_COLUM_CREATED_TIME, "DESC");

        Cursor result = mDB.rawQuery(sql, null);
        RecordInfo record;
        List<RecordInfo> recordList = new ArrayList<>();
        // Columns are found by name, so their order in the table does not matter. The createdTime
        // column is not copied into the record.
        while (result.moveToNext()) {
            record = new RecordInfo();
            record.name = result.getString(result.getColumnIndex(
                            TABLE_COLUM_NAME));
            record.duration = result.getInt(result.getColumnIndex(
                            TABLE_COLUM_DURATION));
            record.path = result.getString(result.getColumnIndex(
                            TABLE_COLUM_PATH));
            record.cover = result.getString(result.getColumnIndex(
                    TABLE_COLUM_COVER));
            record.id = result.getInt(result.getColumnIndex(
                    TABLE_COLUM_ID));
            recordList.add(record);
        }
        // An empty table gives an empty list, not null.
        result.close();
        mDB.close();
        mDB = null;
        return recordList;
    }
}
