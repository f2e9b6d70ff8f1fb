/*
 * A card with a fixed ranking background, a number label and a "check ranking" button text;
 * tapping the background starts RankingActivity. setIndexNo stores the number and refreshes the
 * views.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.RankingActivity;

public class UserRankingCell extends FrameLayout implements View.OnClickListener {

    private View bkContainer;
    private TextView thumbTV;
    private TextView enterButton;
    private int indexNo;

    public UserRankingCell(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public UserRankingCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public UserRankingCell(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context)
    {
        View view = View.inflate(context, R.layout.view_user_ranking,null);
        this.addView(view);

        bkContainer = view.findViewById(R.id.bk_container);
        thumbTV = view.findViewById(R.id.thumb_tv);
        enterButton = view.findViewById(R.id.enter_btn);
        bkContainer.setOnClickListener(this);
    }

    public void setIndexNo(int indexNo)
    {
        this.indexNo = indexNo;
        setupViews();
    }

    private void setupViews()
    {
        bkContainer.setBackgroundResource(R.mipmap.ranking_bk);
        enterButton.setText(getContext().getString(R.string.check_ranking));
        // Turns the int into text, so 3 becomes "3"; passing the int to setText directly would
        // make it a string resource id.
        String indexString = "" + indexNo;
        thumbTV.setText(indexString);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == bkContainer.getId())
        {
            Context context = this.getContext();
            Intent intent = new Intent(context, RankingActivity.class);
            // No intent flags are added, so the cell's context should be an Activity for
            // startActivity to work.
            context.startActivity(intent);
        }
    }


}
