/*
 * Shows the enabled games in a pull-to-refresh list. onCreate binds the views, then loads with the
 * refresh spinner turned on, and a pull calls the same request. Each request goes through one
 * lazily created ApiGame with empty parameters. Its callback stops both refresh and load
 * indicators before checking for a timeout or an error code. On success, the returned list is
 * filtered down to enabled games and passed to the adapter.
 */
package com.jalvilin.kissone;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.jalvilin.kissone.adapters.GameListAdapter;
import com.jalvilin.kissone.apis.ApiGame;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.layouts.MySwipeRefreshLayout;
import com.jalvilin.kissone.dataModels.GameInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GameListActivity extends WSBaseActivity {

    private MySwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    private GameListAdapter adapter;

    private ApiGame apiGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_list);

        initViews();
        loadData();
    }

    private void initViews() {
        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setTitle(getString(R.string.game_list));
        naviBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        naviBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                finish();
            }

            @Override
            public void rightButtonClick(View view) {

            }
        };

        refreshLayout = findViewById(R.id.swipeRefrensh);
        refreshLayout.setItemCount(10);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull gesture has already started the spinner, so unlike loadData this does
                // not set refreshing first.
                refresh();
            }
        });
        refreshLayout.setOnLoadListener(new MySwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {

            }
        });

        recyclerView = findViewById(R.id.recycle_view);
        adapter = new GameListAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    private void refresh() {
        updateData();
    }

    private void loadData() {
        // The spinner is turned on by hand here because no pull gesture started this first load.
        refreshLayout.setRefreshing(true);
        updateData();
    }

    /**
     * Clears both indicators whatever the outcome, so neither a failed nor a successful request
     * leaves a spinner running.
     */
    private void resetLoading() {
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
    }

    private void updateData() {
        // The list is fetched whole with no parameters; each refresh asks for the same full list.
        HashMap params = new HashMap<>();
        getApiGame().getGameList(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                resetLoading();
                if (data == null) {
                    showToast(R.string.network_time_out);
                    return;
                }

                if (data.code != ResponseData.successCode) {
                    if (data.message != null) {
                        showToast(data.message);
                    }
                    return;
                }

                getHomeDataResponse(data.data);
            }
        });
    }

    /**
     * Null data leaves the current list as it is. The payload is cast to List<GameInfo>, and games
     * whose getGameIsEnable is false are dropped: five games with two disabled give the adapter
     * three.
     */
    private void getHomeDataResponse(Object data) {
        if (data == null) {
            return;
        }

        List<GameInfo> list = (List<GameInfo>) data;
        List<GameInfo> gameList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            GameInfo info = list.get(i);
            if (info.getGameIsEnable()) {
                gameList.add(info);
            }
        }
        adapter.updateData(gameList);

    }

    /**
     * Created on first use and reused for every refresh.
     */
    private ApiGame getApiGame() {
        if (apiGame == null) {
            apiGame = new ApiGame(this);
        }
        return apiGame;
    }
}
