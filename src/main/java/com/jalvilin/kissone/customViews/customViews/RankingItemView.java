/*
 * Shows one leaderboard entry: avatar, user name, rank number and score. For ranks 1 to 3 it picks
 * a rank background and sizes the badge, avatar and number offset through ConstraintSet edits.
 * Tapping the avatar asks the hosting activity to open that user's profile.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.WSBaseActivity;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.dataModels.RankingItem;
import com.jalvilin.kissone.tools.Dimen;

public class RankingItemView extends FrameLayout implements View.OnClickListener {
    private ConstraintLayout mainView;
    private WSImageView userHeadIV;
    private TextView userNameTV;
    private ConstraintLayout indexBk;
    private TextView indexTV;
    private TextView countTV;

    private RankingItem rankingItem;

    public RankingItemView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public RankingItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public RankingItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_ranking_item_view, null);
        this.addView(view);

        this.mainView = view.findViewById(R.id.main_view);
        this.userHeadIV = view.findViewById(R.id.user_head_iv);
        this.userNameTV = view.findViewById(R.id.user_name_tv);
        this.indexBk = view.findViewById(R.id.ranking_bk);
        this.countTV = view.findViewById(R.id.rangking_count);
        this.indexTV = view.findViewById(R.id.rangking_index);

        this.userHeadIV.setOnClickListener(this);
    }

    public void setRankingItem(RankingItem rankingItem) {
        this.rankingItem = rankingItem;

        this.setupViews();
    }

    private void setupViews() {
        this.userHeadIV.setImageWithUrl(rankingItem.headUrl, R.mipmap.avartar_default);

        // Only the width is fixed for every rank. Height, avatar size and top spacing stay 0
        // unless the rank is 1, 2 or 3.
        int indexWidth = Dimen.dpToPixel(75);
        int indexHeight = 0;
        int headWH = 0;
        int space = 0;
        // For any other rank the background resource is left as it was before. ConstraintSet
        // treats the 0 sizes as match-constraint sizing.
        if (rankingItem.indexNo == 1) {
            this.indexBk.setBackgroundResource(R.mipmap.top1);
            indexHeight = Dimen.dpToPixel(80);
            headWH = Dimen.dpToPixel(40);
            space = Dimen.dip2px(10);
        }
        else if (rankingItem.indexNo == 2) {
            this.indexBk.setBackgroundResource(R.mipmap.top2);
            indexHeight = Dimen.dpToPixel(59);
            headWH = Dimen.dpToPixel(30);
            space = Dimen.dip2px(8);
        }
        else if (rankingItem.indexNo == 3) {
            this.indexBk.setBackgroundResource(R.mipmap.top3);
            indexHeight = Dimen.dpToPixel(53);
            headWH = Dimen.dpToPixel(30);
            space = Dimen.dip2px(5);
        }

        ConstraintSet cs = new ConstraintSet();
        // Cloning first copies every existing constraint of mainView, so applyTo only changes the
        // four sizes set here.
        cs.clone(mainView);
        cs.constrainWidth(this.indexBk.getId(), indexWidth);
        cs.constrainHeight(this.indexBk.getId(), indexHeight);
        cs.constrainWidth(this.userHeadIV.getId(), headWH);
        cs.constrainHeight(this.userHeadIV.getId(), headWH);
        cs.applyTo(mainView);

        ConstraintSet cs2 = new ConstraintSet();
        // The rank number's top margin inside the badge is set separately. Rank 1 gets 10 dp, rank
        // 2 gets 8 dp and rank 3 gets 5 dp.
        cs2.clone(indexBk);
        cs2.connect(this.indexTV.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, space);
        cs2.applyTo(indexBk);

        String indexNo = "" + rankingItem.indexNo;
        this.indexTV.setText(indexNo);

        String count = "" + rankingItem.score;
        this.countTV.setText(count);

        this.userNameTV.setText(rankingItem.userName);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == this.userHeadIV.getId()) {
            // The view must be created with a WSBaseActivity as its context, or this cast throws.
            // setRankingItem must have been called before any tap.
            WSBaseActivity activity = (WSBaseActivity) this.getContext();
            // 查阅对方用户信息
            activity.showOtherUserActivity(rankingItem.userId);
        }
    }
}
