/*
 * Runs the app's start path under Robolectric with native graphics on a fixed 360x640dp xhdpi
 * screen. A server from JobSupport is started and AppHost launches the app against it. The test
 * then checks three things: the launched activity is LoginActivity, the last and topmost child of
 * the root view is a GuideView, and the screenshot file it writes is not empty.
 */
package com.jalvilin.kissone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.jalvilin.kissone.customViews.customViews.GuideView;
import com.jalvilin.stubhost.AppHost;
import com.jalvilin.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The start command's path: the host launches the manifest's launcher and draws the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void theHostLaunchesTheLoginScreenWithTheFirstRunGuideAndDrawsIt() throws Exception {
        StubServer server = JobSupport.startServer();
        try {
            Activity activity = AppHost.launch(server);
            assertEquals(LoginActivity.class, activity.getClass());
            ViewGroup root = activity.findViewById(R.id.rootView);
            assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof GuideView);
            File png = AppHost.screenshot(activity, "app_start_test");
            assertTrue(png.length() > 0);
        } finally {
            // The finally block stops the server and clears the kissone.server property even when
            // an assertion fails, so no later test in the same JVM starts with either left over.
            server.stop();
            System.clearProperty("kissone.server");
        }
    }
}
