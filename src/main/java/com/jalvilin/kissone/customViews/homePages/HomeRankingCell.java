/*
 * Shows a ranking summary made of a user-count line and the top three entries, each in its own
 * RankingItemView from the inflated layout. setRankingItems always updates the count, but fills
 * the three slots only when at least three items are given.
 */
package com.jalvilin.kissone.customViews.homePages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.customViews.customViews.RankingItemView;
import com.jalvilin.kissone.dataModels.RankingItem;

import java.util.List;

public class HomeRankingCell extends FrameLayout {

    /**
     * Replaced only after all three slots are filled; it keeps its previous value when fewer than
     * three items arrive.
     */
    private List<RankingItem> rankingItems;

    private RankingItemView rankingItemView1;
    private RankingItemView rankingItemView2;
    private RankingItemView rankingItemView3;

    private TextView countTV;

    public HomeRankingCell(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public HomeRankingCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HomeRankingCell(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        View view = View.inflate(context, R.layout.view_home_ranking, null);
        addView(view);

        rankingItemView1 = view.findViewById(R.id.ranking_item_view1);
        rankingItemView2 = view.findViewById(R.id.ranking_item_view2);
        rankingItemView3 = view.findViewById(R.id.ranking_item_view3);

        countTV = view.findViewById(R.id.user_count_tv);
    }

    public void setRankingItems(List<RankingItem> items, int count){
        // e.g. a count of 250 gives "250" followed by the ranking_user_count string.
        String countString = count + getContext().getString(R.string.ranking_user_count);
        countTV.setText(countString);

        // With fewer than three items the slots keep whatever they showed before, so no partial
        // top three is drawn.
        if (items.size() < 3){
            return;
        }

        this.rankingItems = items;
        RankingItem item1 = items.get(0);
        rankingItemView1.setRankingItem(item1);
        RankingItem item2 = items.get(1);
        rankingItemView2.setRankingItem(item2);
        RankingItem item3 = items.get(2);
        rankingItemView3.setRankingItem(item3);
    }
}
