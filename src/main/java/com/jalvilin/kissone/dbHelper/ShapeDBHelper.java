/*
 * Keeps shape entries in one SQLite table. insert adds a row, deleteItem removes rows by shape id,
 * getCount counts rows and getAllItems returns their shape indexes as an int array. Each call
 * opens the database, runs one statement and closes it, leaving mDB null between calls.
 * getDatabaseFilePath is static and needs only a Context.
 */
package com.jalvilin.kissone.dbHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvilin.kissone.dataModels.ShapeInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShapeDBHelper extends SQLiteOpenHelper {

    private static Integer Version = 1;
    private final String TABLENAME = "shape_table";
    private final String TABLE_COLUM_ID = "id";
    private final String TABLE_COLUM_SHAPE_ID = "shape_id";
    private final String TABLE_COLUM_SHAPE_INDEX = "shape_index";
    private final String TABLE_COLUM_TIME = "timeStamp";

    /**
     * Handle for the current call only, closed and reset to null at the end of each method.
     */
    private SQLiteDatabase mDB;

    public ShapeDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                             int version) {
        super(context, name, factory, version);
    }

    public ShapeDBHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public ShapeDBHelper(Context context, String name) {
        this(context, name, Version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSQL());
    }

    /**
     * onCreate runs this only for a new database file, and if not exists makes it harmless when
     * the table is already there.
     */
    private String createTableSQL(){
        return String.format(" Create table if not exists %s(" +
                        "id integer primary key autoincrement," +
                        "shape_id bitint," +
                        "shape_index int," +
                        "timeStamp bitint)",
                TABLENAME);
    }

    /**
     * 插入shape数据ShapeInfo
     * @param shape
     */
    public void insert(ShapeInfo shape) {
        // The id column is left out so SQLite assigns it. timeStamp is stored as given in the
        // ShapeInfo, not taken from the clock.
        if (mDB == null) mDB = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_SHAPE_ID, shape.shapeId);
        values.put(TABLE_COLUM_SHAPE_INDEX, shape.shapeIndex);
        values.put(TABLE_COLUM_TIME, shape.timeStamp);
        mDB.insert(TABLENAME, null, values);
        mDB.close();
        mDB = null;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 移除保存的数据
     * @param shapeId
     */
    public void deleteItem(long shapeId) {
        if (mDB == null) mDB = this.getWritableDatabase();
        // shapeId is a long formatted with %d, so it enters the SQL as a bare number. Every row
        // with that shape_id is removed; for example, shapeId 7 gives delete from shape_table
        // where shape_id=7.
        String sql = String.format("delete from %s where %s=%d",
                TABLENAME, TABLE_COLUM_SHAPE_ID, shapeId);
        mDB.execSQL(sql);
        mDB.close();
        mDB = null;
    }

    /**
     * 获取全部shape的数量
     */
    public int getCount()
    {
        if (mDB == null) mDB = this.getReadableDatabase();

        String sql = String.format("select count(*) from %s",
                TABLENAME);

        Cursor result = mDB.rawQuery(sql, null);
        int count = 0;
        // count(*) yields one row, and the null and moveToFirst checks leave count at 0 if none
        // comes back.
        if (result != null && result.moveToFirst()) {
            count = result.getInt(0);
        }
        result.close();
        mDB.close();
        mDB = null;
        return count;
    }

    /**
     * 获取全部shape数组
     */
    public int[] getAllItems()
    {
        if (mDB == null) mDB = this.getReadableDatabase();

        // There is no ORDER BY, so rows arrive in whatever order SQLite returns them.
        String sql = String.format("select * from %s",
                TABLENAME);

        Cursor result = mDB.rawQuery(sql, null);
        List<Integer> shapes = new ArrayList<>();
        // An exception while reading stops the loop but keeps the indexes gathered so far.
        try {
             while (result.moveToNext()) {
                 int index = result.getInt(result.getColumnIndex(TABLE_COLUM_SHAPE_INDEX));
                 shapes.add(index);
            }
        }catch (Exception ex){

        }
        result.close();
        mDB.close();
        mDB = null;

        if (shapes.size() > 0) {
            int[] shapeArray = new int[result.getCount()];
            for (int i = 0; i < shapes.size(); i++) {
                shapeArray[i] = shapes.get(i);
            }
            return shapeArray;
        }
        // With no rows a new empty array is returned, so callers never get null.
        return new int[0];
    }

    /**
     * @brief 获取数据文件路径
     */
    public static String getDatabaseFilePath(Context context, String filename) {
        // The directory SQLiteOpenHelper keeps the databases in, created when absent. mkdir
        // creates only the final directory level, so the parent must already exist.
        String path = context.getDatabasePath(filename).getParent() + "/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        // Example: for filename shapes.db the result is the databases directory followed by
        // /shapes.db.
        return path + filename;
    }
}
