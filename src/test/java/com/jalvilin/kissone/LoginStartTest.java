package com.jalvilin.kissone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginStartTest {

    @Test
    public void aLoggedInUserGoesStraightToTheMainScreenAndEveryoneElseGetsTheLoginForm() {
        Application app = RuntimeEnvironment.getApplication();
        AccountManager.getInstance().signOut(app);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.login_btn));
        assertNull(shadowOf(login).getNextStartedActivity());

        UserInfo user = new UserInfo();
        user.userId = 5;
        user.token = "t-5";
        AccountManager.getInstance().setUser(app, user);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        AccountManager.getInstance().signOut(app);
    }
}
