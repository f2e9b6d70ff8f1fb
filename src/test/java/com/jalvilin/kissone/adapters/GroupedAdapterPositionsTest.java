/*
 * Checks that HomeRankingAdapter, fed an object holding three empty arrays, flattens its groups
 * into five rows with distinct header and footer view types. It then checks that a RecyclerView
 * laid out with that adapter builds the matching cell classes at the child rows.
 */
package com.jalvilin.kissone.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.customViews.homePages.DarenCell;
import com.jalvilin.kissone.customViews.homePages.SuperManCell;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupedAdapterPositionsTest {

    @Test
    public void eachGroupLaysOutItsHeaderChildrenAndFooterInOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HomeRankingAdapter adapter = new HomeRankingAdapter(app);
        // With no data loaded yet, the adapter has no rows.
        assertEquals(0, adapter.getItemCount());

        adapter.updateData(new JSONObject("{\"gifts\":[],\"powerfulUsers\":[],\"userPlayRecords\":[]}"));
        // Group 0: header, daren child, footer. Group 1 (no header): super man child, footer.
        assertEquals(5, adapter.getItemCount());
        // Header and footer types are not read from named constants here, so the test takes them
        // from rows 0 and 2 and compares the other rows against them.
        int header = adapter.getItemViewType(0);
        int footer = adapter.getItemViewType(2);
        assertEquals(HomeRankingAdapter.VIEW_TYPE_DAREN, adapter.getItemViewType(1));
        assertEquals(HomeRankingAdapter.VIEW_TYPE_SUPER, adapter.getItemViewType(3));
        assertEquals(footer, adapter.getItemViewType(4));
        // Header, footer and cell types must all differ, because the type alone decides which view
        // a row gets.
        assertNotEquals(header, footer);
        assertNotEquals(HomeRankingAdapter.VIEW_TYPE_DAREN, header);
        assertNotEquals(HomeRankingAdapter.VIEW_TYPE_SUPER, footer);

        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        // The exact 20000-pixel height lets LinearLayoutManager lay out all five rows at once, so
        // child index n is adapter position n; a short list would lay out only the visible rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        assertEquals(5, list.getChildCount());
        assertTrue(list.getChildAt(1) instanceof DarenCell);
        assertTrue(list.getChildAt(3) instanceof SuperManCell);
    }
}
