/*
 * A card that shows one GameInfo: its name, its online count followed by a suffix string, and
 * either the enabled or the disabled background and logo art. When the info says so, the name,
 * count and enter label are hidden but keep their space. Tapping the background opens the game
 * through the hosting WSBaseActivity, and only when the game is enabled.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.WSBaseActivity;
import com.jalvilin.kissone.dataModels.GameInfo;

public class UserGameCell extends FrameLayout implements View.OnClickListener {

    private View bkContainer;
    private ImageView thumbIV;
    private TextView nameTV;
    private TextView countTV;
    private TextView enterButton;
    /**
     * Null until setGameInfo is called, and both setupViews and onClick dereference it, so
     * setGameInfo must come before any tap.
     */
    private GameInfo gameInfo;

    public UserGameCell(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public UserGameCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public UserGameCell(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context)
    {
        View view = View.inflate(context, R.layout.view_user_game,null);
        this.addView(view);

        bkContainer = view.findViewById(R.id.bk_container);
        thumbIV = view.findViewById(R.id.thumb_iv);
        nameTV = view.findViewById(R.id.name_tv);
        countTV = view.findViewById(R.id.count_tv);
        enterButton = view.findViewById(R.id.enter_btn);
        bkContainer.setOnClickListener(this);
    }

    public void setGameInfo(GameInfo info)
    {
        gameInfo = info;
        setupViews();
    }

    private void setupViews()
    {
        nameTV.setText(gameInfo.name);
        // The count is placed directly in front of the resource text with no separator; for
        // example, onlineCount 12 becomes "12" followed by the playing_count string.
        countTV.setText(gameInfo.onlineCount + getContext().getString(R.string.playing_count));
        enterButton.setText(getContext().getString(R.string.click_enter));
        // Enabled and disabled games use separate drawable ids for both the background and the
        // logo.
        if (gameInfo.getGameIsEnable()) {
            bkContainer.setBackgroundResource(gameInfo.bkNameId);
            thumbIV.setBackgroundResource(gameInfo.logoNameId);
        } else {
            bkContainer.setBackgroundResource(gameInfo.bkNameIdDisable);
            thumbIV.setBackgroundResource(gameInfo.logoNameIdDisable);
        }

        if (gameInfo.getIsShowInfo() == true)
        {
            nameTV.setVisibility(View.VISIBLE);
            countTV.setVisibility(View.VISIBLE);
            enterButton.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the labels' space, so the card keeps the same
            // layout in both modes.
            nameTV.setVisibility(View.INVISIBLE);
            countTV.setVisibility(View.INVISIBLE);
            enterButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (bkContainer.getId() == v.getId())
        {
            if (gameInfo.getGameIsEnable()) {
                // The cell's context must be a WSBaseActivity; any other context makes this cast
                // throw ClassCastException.
                WSBaseActivity activity = (WSBaseActivity) getContext();
                // Always passes the enabled logo id, which is the only case that reaches here.
                activity.showGameWebActivity(gameInfo.gameId, gameInfo.gameUrl,gameInfo.logoNameId);
            }
        }
    }
}
