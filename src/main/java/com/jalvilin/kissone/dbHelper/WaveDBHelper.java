/*
 * Stores wave records in wave_table, using the same open, run one statement, close and null
 * pattern on mDB as the user helper. Rows are written by insert, removed by waveId in deleteItem,
 * and read back by madaType in getAllItems, newest first.
 */
package com.jalvilin.kissone.dbHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvilin.kissone.dataModels.WaveInfo;

import java.util.ArrayList;
import java.util.List;

public class WaveDBHelper extends SQLiteOpenHelper {
	private static Integer Version = 1;
	private SQLiteDatabase mDB;
	private final String TABLENAME = "wave_table";
	private final String TABLE_COLUM_ID = "id";
	private final String TABLE_COLUM_NAME = "name";
	private final String TABLE_COLUM_CREATED_TIME = "createdTime";
	private final String TABLE_COLUM_WAVE_ID = "waveId";
	private final String TABLE_MADA_TYPE = "madaType";
	private final String TABLE_COLUM_LINE_COUNT = "lineCount";

	public WaveDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public WaveDBHelper(Context context, String name,int version) {
		this(context, name, null, version);
	}
	public WaveDBHelper(Context context, String name) {
		this(context, name,  Version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableSQL());
	}

	/**
	 * Produces " Create table if not exists wave_table(id integer primary key autoincrement,name
	 * varchar(20),createdTime bitint,waveId varchar(100),madaType int,lineCount int)".
	 */
	private String createTableSQL(){
		StringBuilder builder = new StringBuilder();
		builder.append(" Create table if not exists ");
		builder.append(TABLENAME);
		builder.append("(");
		builder.append(TABLE_COLUM_ID);
		builder.append(" integer primary key autoincrement,");
		builder.append(TABLE_COLUM_NAME);
		builder.append(" varchar(20),");
		builder.append(TABLE_COLUM_CREATED_TIME);
		builder.append(" bitint,");
		builder.append(TABLE_COLUM_WAVE_ID);
		builder.append(" varchar(100),");
		builder.append(TABLE_MADA_TYPE);
		builder.append(" int,");
		builder.append(TABLE_COLUM_LINE_COUNT);
		builder.append(" int)");
		return  builder.toString();
	}

	/**
	 * Adds a row on every call; id comes from autoincrement, so later inserts get larger ids.
	 */
	public void insert(WaveInfo waveInfo){
		if(mDB == null){
			mDB = getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		values.put(TABLE_COLUM_NAME, waveInfo.name);
		values.put(TABLE_COLUM_CREATED_TIME, waveInfo.createdTime);
		values.put(TABLE_COLUM_WAVE_ID, waveInfo.waveId);
		values.put(TABLE_COLUM_LINE_COUNT, waveInfo.lineCount);
		values.put(TABLE_MADA_TYPE, waveInfo.madaType);
		mDB.insert(TABLENAME, null, values);
		mDB.close();
		mDB = null;
	}

	/**
	 * Deletes all rows with this waveId; no match leaves the table unchanged.
	 */
	public void deleteItem(String waveId) {
		if(mDB == null){
			mDB = getWritableDatabase();
		}
		String[] args = new String[1];
		args[0] = waveId;
		mDB.delete(TABLENAME,TABLE_COLUM_WAVE_ID + "=?" , args);
		mDB.close();
		mDB = null;
	}

	/**
	 * For madaType 2 the query is "select * from wave_table where madaType=2 order by id desc", so
	 * the most recently inserted waves come first; with no match it returns an empty list, never
	 * null.
	 */
	public List<WaveInfo> getAllItems(int madaType){
		if(mDB == null){
			mDB = getReadableDatabase();
		}
		String sql = String.format("select * from %s where %s=%d order by id desc", TABLENAME, TABLE_MADA_TYPE, madaType);
		List<WaveInfo> waveList = new ArrayList<WaveInfo>();
		Cursor cursor=mDB.rawQuery(sql,null);
		while(cursor.moveToNext()){
			WaveInfo info = new WaveInfo();
			info.name = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_NAME));
			info.createdTime = cursor.getLong(cursor.getColumnIndex(TABLE_COLUM_CREATED_TIME));
			info.waveId = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_WAVE_ID));
			info.lineCount = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_LINE_COUNT));
			info.madaType = cursor.getInt(cursor.getColumnIndex(TABLE_MADA_TYPE));
			waveList.add(info);
		}
		cursor.close();
		mDB.close();
		mDB = null;
		return  waveList;
	}


	/**
	 * Empty, so a higher version keeps the existing table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
