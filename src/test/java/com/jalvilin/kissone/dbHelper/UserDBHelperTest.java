/*
 * Runs UserDBHelper against Robolectric's SQLite. One test inserts a user, reads it back by user
 * id and deletes it; the other inserts, updates the name, and checks that the table still holds
 * one row with the phone intact. Each test uses its own user id (42 and 43) on the same file name,
 * so the two tests look up different rows.
 */
package com.jalvilin.kissone.dbHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.jalvilin.kissone.dataModels.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserDBHelperTest {

    @Test
    public void aUserIsStoredReadBackAndDeleted() {
        UserDBHelper helper = new UserDBHelper(RuntimeEnvironment.getApplication(), "user_table2.db");
        UserInfo user = new UserInfo();
        user.userId = 42;
        user.token = "t-42";
        user.userName = "Mia";
        helper.insert(user);

        UserInfo read = helper.getMyUser(42);
        assertEquals("Mia", read.userName);
        assertEquals("t-42", read.token);

        helper.deleteUser(42);
        // After deletion the lookup gives null, not an empty user.
        assertNull(helper.getMyUser(42));
    }

    @Test
    public void anUpdateKeepsOneRowAndThePhoneIsReadBack() {
        UserDBHelper helper = new UserDBHelper(RuntimeEnvironment.getApplication(), "user_table2.db");
        UserInfo user = new UserInfo();
        user.userId = 43;
        user.phone = "13800000043";
        user.userName = "Mia";
        helper.insert(user);
        user.userName = "Mia Rose";
        helper.updateUser(user);

        // A count of 1 shows that updateUser changed the existing row and did not add a second
        // one.
        assertEquals(1, DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "user_table"));
        UserInfo read = helper.getMyUser(43);
        assertEquals("Mia Rose", read.userName);
        // The phone was not touched by the update and must still read back as inserted.
        assertEquals("13800000043", read.phone);
    }
}
