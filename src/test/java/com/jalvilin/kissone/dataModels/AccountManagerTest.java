/*
 * Saves a user through one AccountManager and checks that a second, new manager reports the login
 * and the name by reading storage. It then checks that signOut leaves a third manager logged out
 * and removes the user's row from the user database.
 */
package com.jalvilin.kissone.dataModels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalvilin.kissone.dbHelper.UserDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountManagerTest {

    @Test
    public void theSignedInUserIsReadBackFromStorageAndSignOutRemovesIt() {
        Application app = RuntimeEnvironment.getApplication();
        UserInfo user = new UserInfo();
        user.userId = 7;
        user.token = "t-7";
        user.userName = "Mia";
        new AccountManager().setUser(app, user);

        // A fresh manager has no cached user, so it reads the stored one.
        AccountManager restarted = new AccountManager();
        assertTrue(restarted.isUserLogin(app));
        assertEquals("Mia", restarted.getUserInfo(app).userName);

        restarted.signOut(app);
        assertFalse(new AccountManager().isUserLogin(app));
        // The row is looked up by id 7 directly in "user_table2.db", so signOut must delete the
        // stored user and not only forget a cached one.
        assertNull(new UserDBHelper(app, "user_table2.db").getMyUser(7));
    }
}
