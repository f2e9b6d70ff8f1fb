/*
 * Shows one game as a tappable card with its name, an online-player count, an enter label, and a
 * background and logo chosen by whether the game is enabled. setGameInfo stores the data and
 * immediately redraws every subview from it. A tap on the background container of an enabled game
 * asks the hosting WSBaseActivity to open the game's web page with its id, URL and logo.
 */
package com.jalvilin.kissone.customViews.homePages;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class HomeGameCell extends FrameLayout implements View.OnClickListener{

    /**
     * Null until setGameInfo runs; setupViews and onClick both read it without a check, so data
     * must be set before the cell is drawn or tapped.
     */
    private GameInfo gameInfo;

    private View bkContainer;
    private ImageView thumbIV;
    private TextView nameTV;
    private TextView countTV;
    private TextView enterButton;

    public HomeGameCell(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public HomeGameCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HomeGameCell(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflates the layout with no parent and adds it as the only child, then caches the subviews;
     * only the background container is registered for clicks.
     */
    private void initViews(Context context){
        View view = View.inflate(context, R.layout.view_home_game, null);
        addView(view);

        bkContainer = view.findViewById(R.id.bk_container);
        thumbIV = view.findViewById(R.id.thumb_iv);
        nameTV = view.findViewById(R.id.name_tv);
        countTV = view.findViewById(R.id.count_tv);
        enterButton = view.findViewById(R.id.enter_btn);

        bkContainer.setOnClickListener(this);
    }

    public void setGameInfo(GameInfo info){
        this.gameInfo = info;
        setupViews();
    }

    private void setupViews() {
        nameTV.setText(gameInfo.name);
        // The count is prefixed to a localized suffix, e.g. onlineCount 12 gives "12" followed by
        // the playing_count string.
        String countString = gameInfo.onlineCount + getContext().getString(R.string.playing_count);
        countTV.setText(countString);
        String enterString = getContext().getString(R.string.click_enter);
        enterButton.setText(enterString);

        // Enabled and disabled games use separate background and logo resources; a logo id of 0
        // leaves whatever image the thumbnail already shows.
        if (gameInfo.getGameIsEnable()){
            bkContainer.setBackgroundResource(gameInfo.bkNameId);
            if (gameInfo.logoNameId != 0){
                thumbIV.setImageResource(gameInfo.logoNameId);
            }
        }else {
            bkContainer.setBackgroundResource(gameInfo.bkNameIdDisable);
            if (gameInfo.logoNameIdDisable != 0){
                thumbIV.setImageResource(gameInfo.logoNameIdDisable);
            }
        }

        // INVISIBLE rather than GONE keeps the labels' space, so the card layout stays the same
        // whether or not info is shown.
        if (gameInfo.getIsShowInfo()){
            nameTV.setVisibility(VISIBLE);
            countTV.setVisibility(VISIBLE);
            enterButton.setVisibility(VISIBLE);
        }else {
            nameTV.setVisibility(INVISIBLE);
            countTV.setVisibility(INVISIBLE);
            enterButton.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == bkContainer.getId()){
            // Taps on disabled games do nothing; the context must be a WSBaseActivity or the cast
            // throws.
            if (gameInfo.getGameIsEnable()){
                ((WSBaseActivity)getContext()).showGameWebActivity(gameInfo.gameId, gameInfo.gameUrl, gameInfo.logoNameId);
            }
        }
    }

    private void setInvalidBackground(View view){
        int accentColor = getContext().getColor(R.color.invalid_color);
        Drawable background = view.getBackground();
        background.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
    }
}
