/*
 * Builds the navigation bar from the application context and drives it through view ids. The first
 * test installs a listener that logs each click as "left:" or "right:" plus the view id. It clicks
 * the left item, both right items and the title, checks which clicks reach the listener, and
 * checks that empty right text hides the text item. The second test sets a tinted right image with
 * an explicit size and checks its layout params and the visibility of the right item.
 */
package com.jalvilin.kissone.customViews;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.view.View;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomNavigationBarTest {

    @Test
    public void leftAndBothRightItemsReachTheListenerAndEmptyRightTextHidesItsItem() {
        Application app = RuntimeEnvironment.getApplication();
        CustomNavigationBar bar = new CustomNavigationBar(app);
        List<String> calls = new ArrayList<>();
        // The listener is a public field and is assigned directly.
        bar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View v) {
                calls.add("left:" + v.getId());
            }

            @Override
            public void rightButtonClick(View v) {
                calls.add("right:" + v.getId());
            }
        };
        // This same view is checked as visible after non-empty text and as gone after empty text.
        View textItem = bar.findViewById(R.id.navi_right_text_item);

        bar.setRightItemText("Done");
        assertEquals(View.VISIBLE, textItem.getVisibility());
        assertEquals("Done", bar.getRightTextView().getText().toString());

        bar.findViewById(R.id.navi_left_item).performClick();
        bar.findViewById(R.id.navi_right_item).performClick();
        textItem.performClick();
        // The expected list has only three entries, so a click on the title must not call the
        // listener.
        bar.findViewById(R.id.navi_title).performClick();
        // The entries follow click order; both right items go to rightButtonClick and differ only
        // by view id.
        assertEquals(List.of("left:" + R.id.navi_left_item, "right:" + R.id.navi_right_item,
                "right:" + R.id.navi_right_text_item), calls);

        // Empty text must give GONE, not INVISIBLE, so the hidden item takes no space.
        bar.setRightItemText("");
        assertEquals(View.GONE, textItem.getVisibility());
    }

    @Test
    public void aTintedRightImageTakesItsSizeAndShowsItsItem() {
        CustomNavigationBar bar = new CustomNavigationBar(RuntimeEnvironment.getApplication());
        // The width 30 and height 20 must appear unchanged in the image's layout params.
        bar.setRightImageResId(R.mipmap.navi_back, 30, 20, Color.RED);
        View image = bar.findViewById(R.id.navi_right_image_view);
        assertEquals(30, image.getLayoutParams().width);
        assertEquals(20, image.getLayoutParams().height);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.navi_right_item).getVisibility());
    }
}
