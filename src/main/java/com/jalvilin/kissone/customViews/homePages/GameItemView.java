/*
 * Tile that shows one game: every constructor inflates its layout and adds it as the only child,
 * and setGameInfo puts the game's name and title into two text views and sets its logo as the
 * tile's background.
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
import com.jalvilin.kissone.dataModels.GameInfo;

public class GameItemView extends FrameLayout {
    private GameInfo gameInfo;
    private View mainView;
    private TextView nameTV;
    private TextView titleTV;

    public GameItemView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public GameItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public GameItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        // Inflated with a null root and then added without params, so the layout root's own width
        // and height are dropped and FrameLayout's default params, match_parent in both
        // directions, are used.
        View view = View.inflate(context, R.layout.view_game_item_view, null);
        addView(view);
        mainView = view.findViewById(R.id.main_view);
        nameTV = view.findViewById(R.id.name_tv);
        titleTV = view.findViewById(R.id.title_tv);
    }

    public void setGameInfo(GameInfo gameInfo){
        this.gameInfo = gameInfo;
        // gameInfo must not be null, and logoNameId must be a drawable resource id because it is
        // set as a background.
        mainView.setBackgroundResource(gameInfo.logoNameId);
        nameTV.setText(gameInfo.name);
        titleTV.setText(gameInfo.title);
    }
}
