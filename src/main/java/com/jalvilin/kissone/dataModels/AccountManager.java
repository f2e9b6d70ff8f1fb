/*
 * Keeps the signed-in user in memory and stores it in two places: the full record in a
 * UserDBHelper database, and the user id in the user_info shared preferences. getUserInfo rebuilds
 * the cached user from those stores on demand, and isUserLogin treats a non-empty token as logged
 * in. setUser, updateUser and signOut keep the cache, the database and the stored id in step. One
 * shared instance is reached through getInstance.
 */
package com.jalvilin.kissone.dataModels;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalvilin.kissone.dbHelper.UserDBHelper;

import org.apache.commons.lang3.StringUtils;

public class AccountManager {
    /**
     * Declared volatile so the double-checked lock in getInstance never hands out a partly built
     * instance.
     */
    private volatile static AccountManager singleton;
    private UserInfo userInfo;

    public static AccountManager getInstance() {
        if (singleton == null) {
            synchronized (AccountManager.class) {
                if (singleton == null) {
                    singleton = new AccountManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Deleting any row with the same userId before inserting leaves one row per user. commit
     * writes the id synchronously, so a later getUserInfo on an empty cache can find it.
     */
    public void setUser(Context context, UserInfo info) {
        userInfo = info;

        UserDBHelper helper = new UserDBHelper(context, "user_table2.db");
        helper.deleteUser(info.userId);
        helper.insert(info);

        SharedPreferences sharedPref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("userId", "" + info.userId);
        editor.commit();
    }

    public void updateUser(Context context, UserInfo info) {
        userInfo = info;

        UserDBHelper helper = new UserDBHelper(context, "user_table2.db");
        helper.updateUser(info);

        SharedPreferences sharedPref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("userId", "" + info.userId);
        editor.commit();
    }

    /**
     * Loads the user from storage when nothing is cached. A stored user with an empty or null
     * token counts as signed out.
     */
    public boolean isUserLogin(Context context) {
        if (userInfo == null) {
            userInfo = getUserInfo(context);
        }
        if (userInfo == null) {
            return false;
        } else {
            return !StringUtils.isEmpty(userInfo.token);
        }
    }

    public UserInfo getUserInfo(Context context) {
        if (userInfo != null) {
            return userInfo;
        }

        SharedPreferences sharedPref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String userId = sharedPref.getString("userId", "");
        // An empty stored id, as signOut leaves it, means there is no user.
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        long _userId = Long.parseLong(userId);
        UserDBHelper helper = new UserDBHelper(context, "user_table2.db");
        userInfo = helper.getMyUser(_userId);
        return userInfo;
    }

    /**
     * The database row is deleted only when a user is cached; the stored id is blanked in every
     * case.
     */
    public void signOut( Context context ){
        if( userInfo != null ) {
            long userId = userInfo.userId;
            userInfo = null;

            UserDBHelper helper = new UserDBHelper(context, "user_table2.db");
            helper.deleteUser(userId);
        }

        SharedPreferences sharedPref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("userId", "");
        editor.commit();
    }
}
