/*
 * Lays out a list of games as square GameItemView tiles inside one FrameLayout and routes taps on
 * them. setGameInfos rebuilds all tiles, tagging each with its list index as a string so onClick
 * can map a tapped tile back to its GameInfo. A tap opens LiveMainActivity for game id 100, the
 * game web page for enabled games, and a "not supported" toast otherwise.
 */
package com.jalvilin.kissone.customViews.homePages;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvilin.kissone.LiveMainActivity;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.WSBaseActivity;
import com.jalvilin.kissone.dataModels.GameInfo;
import com.jalvilin.kissone.tools.Dimen;

import java.util.ArrayList;
import java.util.List;

public class HomeGameGroupCell extends FrameLayout implements View.OnClickListener{

    private FrameLayout container;
    /**
     * Tiles in itemViews are kept in the same order as this list, so index i in one matches index
     * i in the other.
     */
    private List<GameInfo> gameInfos;
    private List<GameItemView> itemViews = new ArrayList<>();


    public HomeGameGroupCell(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public HomeGameGroupCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HomeGameGroupCell(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        View view = View.inflate(context, R.layout.view_home_game_group, null);
        addView(view);

        container = view.findViewById(R.id.container);
    }

    public void setGameInfos(List<GameInfo> gameInfos){
        this.gameInfos = gameInfos;
        setupViews();
    }

    private void setupViews() {
        // Clearing both the container and itemViews first lets setGameInfos be called repeatedly
        // without stacking tiles; a null list leaves the cell empty.
        container.removeAllViews();
        itemViews.clear();
        if (gameInfos == null){
            return;
        }

        for (int i=0; i<gameInfos.size(); i++){
            GameInfo gameInfo = gameInfos.get(i);
            GameItemView itemView = new GameItemView(getContext());
            itemView.setTag(i + "");
            itemView.setOnClickListener(this);
            itemView.setGameInfo(gameInfo);
            container.addView(itemView);
            itemViews.add(itemView);
        }

        layoutItemViews();
    }

    private void layoutItemViews() {
        int marginX = Dimen.dpToPixel(15);
        int subMarginX = Dimen.dpToPixel(10);
        // Two tiles fit across the screen minus two side margins and one gap; if dpToPixel gives
        // 45 and 30 on a 1080 px screen, the size is (1080 - 90 - 30) / 2 = 480.
        int itemSize = (Dimen.screenWidth() - marginX * 2 - subMarginX) / 2;
        int itemIndexX = 0;
        for (int i=0; i<gameInfos.size(); i++){
            GameItemView itemView = itemViews.get(i);
            LayoutParams layoutParams = new LayoutParams(itemSize, itemSize);
            // The first tile sits at left margin 0 and each later tile at itemSize + subMarginX.
            layoutParams.leftMargin = itemIndexX;
            itemIndexX = itemSize + subMarginX;
            itemView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onClick(View view) {
        // The tag holds the index set in setupViews, so parsing it gives the matching position in
        // gameInfos.
        String tag = (String) view.getTag();
        int index = Integer.parseInt(tag);
        GameInfo info = gameInfos.get(index);

        // Id 100 is checked before the enabled flag, so it opens LiveMainActivity even for a
        // disabled game.
        if (info.gameId == 100){
            WSBaseActivity activity = (WSBaseActivity)getContext();
            activity.startActivity(new Intent(activity, LiveMainActivity.class));
            return;
        }

        if (info.getGameIsEnable()){
            ((WSBaseActivity)getContext()).showGameWebActivity(info.gameId, info.gameUrl, info.logoNameId);
        }else{
            String message = getContext().getString(R.string.device_not_support_game);
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}
