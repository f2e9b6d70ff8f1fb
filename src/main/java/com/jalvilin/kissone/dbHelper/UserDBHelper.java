/*
 * Stores user profile records in one SQLite table, user_table, with one column per UserInfo field.
 * Each public method opens the database through SQLiteOpenHelper when mDB is null, runs one
 * insert, delete, update or query, then closes the connection and sets mDB back to null, so no
 * connection stays open between calls. The table is created from createTableSQL the first time the
 * database file is made. Rows are matched by the userId column, which holds the user id as text;
 * getMyUser rebuilds a UserInfo from the first match.
 */
package com.jalvilin.kissone.dbHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvilin.kissone.dataModels.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class UserDBHelper extends SQLiteOpenHelper {
    /**
     * Schema version passed by the two-argument constructor; with value 1, onCreate runs once for
     * a new file and onUpgrade never runs.
     */
    private static Integer Version = 1;
    /**
     * Connection for the current call only; each method closes it and nulls it, so the next call
     * reopens a fresh one.
     */
    private SQLiteDatabase mDB;
    private final String TABLENAME = "user_table";
    private final String TABLE_COLUM_ID = "id";
    private final String TABLE_COLUM_NAME = "userName";
    private final String TABLE_COLUM_USERID = "userId";
    private final String TABLE_COLUM_PHONE = "phone";
    private final String TABLE_COLUM_TOKEN = "token";
    private final String TABLE_COLUM_HEADURL = "headUrl";
    private final String TABLE_COLUM_SEXYTYPE = "sexyType";
    private final String TABLE_COLUM_OPEN_GAME_SCORE = "openGameScore";
    private final String TABLE_COLUM_OPEN_MODEL = "openModel";
    private final String TABLE_COLUM_IM_TOKEN = "yunxinToken";
    private final String TABLE_COLUM_IM_USERID = "yunxinUserId";
    private final String TABLE_COLUM_REGISTER_TYPE = "registerType";

    /**
     * The name argument is the database file name; the shorter constructors pass a null cursor
     * factory and, for the shortest, the class Version.
     */
    public UserDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public UserDBHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public UserDBHelper(Context context, String name) {
        this(context, name, Version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSQL());
    }

    /**
     * Builds " Create table if not exists user_table(id integer primary key autoincrement,userName
     * varchar(50),...,registerType int)"; SQLite gives varchar columns text affinity and does not
     * enforce the length.
     */
    private String createTableSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append(" Create table if not exists ");
        builder.append(TABLENAME);
        builder.append("(");
        builder.append(TABLE_COLUM_ID);
        builder.append(" integer primary key autoincrement,");
        builder.append(TABLE_COLUM_NAME);
        builder.append(" varchar(50),");
        builder.append(TABLE_COLUM_USERID);
        builder.append(" varchar(50),");
        builder.append(TABLE_COLUM_PHONE);
        builder.append(" varchar(50),");
        builder.append(TABLE_COLUM_TOKEN);
        builder.append(" varchar(500),");
        builder.append(TABLE_COLUM_HEADURL);
        builder.append(" varchar(500),");
        builder.append(TABLE_COLUM_IM_TOKEN);
        builder.append(" varchar(500),");
        builder.append(TABLE_COLUM_IM_USERID);
        builder.append(" varchar(500),");
        builder.append(TABLE_COLUM_SEXYTYPE);
        builder.append(" int,");
        builder.append(TABLE_COLUM_OPEN_GAME_SCORE);
        builder.append(" int,");
        builder.append(TABLE_COLUM_OPEN_MODEL);
        builder.append(" int,");
        builder.append(TABLE_COLUM_REGISTER_TYPE);
        builder.append(" int)");
        return builder.toString();
    }

    /**
     * Always adds a new row without checking for an existing userId, so calling it twice for one
     * user leaves two rows.
     */
    public void insert(UserInfo user) {
        if (mDB == null) {
            mDB = getWritableDatabase();
        }
        // Turns the numeric id into its decimal text, e.g. 1024 becomes "1024", the same form
        // deleteUser and updateUser bind as their where argument.
        String userId = user.userId + "";
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_NAME, user.userName);
        values.put(TABLE_COLUM_USERID, userId);
        values.put(TABLE_COLUM_PHONE, user.phone);
        values.put(TABLE_COLUM_TOKEN, user.token);
        values.put(TABLE_COLUM_HEADURL, user.headUrl);
        values.put(TABLE_COLUM_SEXYTYPE, user.sexyType);
        values.put(TABLE_COLUM_IM_TOKEN, user.yunxinToken);
        values.put(TABLE_COLUM_IM_USERID, user.yunxinUserId);
        values.put(TABLE_COLUM_OPEN_GAME_SCORE, user.openGameScore);
        values.put(TABLE_COLUM_OPEN_MODEL, user.openModel);
        values.put(TABLE_COLUM_REGISTER_TYPE, user.registerType);
        // The id column is left out so SQLite fills it from autoincrement.
        mDB.insert(TABLENAME, null, values);
        mDB.close();
        mDB = null;
    }

    /**
     * Removes every row whose userId text equals the given id; if none match, nothing changes.
     */
    public void deleteUser(long userId) {
        if (mDB == null) {
            mDB = getWritableDatabase();
        }
        String[] args = new String[1];
        args[0] = "" + userId;
        mDB.delete(TABLENAME, TABLE_COLUM_USERID + "=?", args);
        mDB.close();
        mDB = null;
    }

    /**
     * Writes all UserInfo fields for the row or rows keyed by user.userId, adding a row first when
     * none exists.
     */
    public void updateUser(UserInfo user) {
        if (mDB == null) {
            mDB = getWritableDatabase();
        }
        String[] args = new String[1];
        args[0] = user.userId + "";
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_NAME, user.userName);
        values.put(TABLE_COLUM_USERID, user.userId);
        values.put(TABLE_COLUM_PHONE, user.phone);
        values.put(TABLE_COLUM_TOKEN, user.token);
        values.put(TABLE_COLUM_HEADURL, user.headUrl);
        values.put(TABLE_COLUM_SEXYTYPE, user.sexyType);
        values.put(TABLE_COLUM_IM_TOKEN, user.yunxinToken);
        values.put(TABLE_COLUM_IM_USERID, user.yunxinUserId);
        values.put(TABLE_COLUM_OPEN_GAME_SCORE, user.openGameScore);
        values.put(TABLE_COLUM_OPEN_MODEL, user.openModel);
        values.put(TABLE_COLUM_REGISTER_TYPE, user.registerType);
        // A new row only for a user not stored yet; a stored one is updated in place.
        if (DatabaseUtils.queryNumEntries(mDB, TABLENAME, TABLE_COLUM_USERID + "=?", args) == 0) {
            mDB.insert(TABLENAME, null, values);
        }
        // Runs in both cases; for an existing user it rewrites every row with that userId with the
        // new values.
        mDB.update(TABLENAME, values, TABLE_COLUM_USERID + "=?", args);
        mDB.close();
        mDB = null;
    }

    /**
     * Returns the first row whose userId matches, or null when there is none.
     */
    public UserInfo getMyUser(long userId) {
        if (mDB == null) {
            mDB = getReadableDatabase();
        }
        // The id is formatted into the SQL text, e.g. 1024 gives "select * from user_table where
        // userId=1024".
        String sql = String.format("select * from %s where %s=%s", TABLENAME, TABLE_COLUM_USERID, userId + "");
        List<UserInfo> myUsers = new ArrayList<>();
        Cursor cursor = mDB.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            UserInfo user = new UserInfo();
            user.userName = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_NAME));
            String userid = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_USERID));
            user.phone = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_PHONE));
            user.token = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_TOKEN));
            user.headUrl = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_HEADURL));
            user.sexyType = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_SEXYTYPE));
            user.yunxinToken = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_IM_TOKEN));
            user.yunxinUserId = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_IM_USERID));
            user.openGameScore = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_OPEN_GAME_SCORE));
            user.openModel = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_OPEN_MODEL));
            user.registerType = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_REGISTER_TYPE));
            // The id stored as text is parsed back into a long.
            user.userId = Long.parseLong(userid);
            myUsers.add(user);
        }
        // The cursor is closed before the database it reads from.
        cursor.close();
        mDB.close();
        mDB = null;
        if (myUsers.size() > 0) {
            return myUsers.get(0);
        }
        return null;
    }

    /**
     * Empty, so raising Version leaves an existing user_table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
