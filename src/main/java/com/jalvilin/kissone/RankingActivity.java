/*
 * Shows this month's play ranking: a header card for a single RankingUserInfo (avatar, name, rank
 * number, score) above a list of ranked users in a DarenAdapter. loadData shows a circular loader,
 * hides the header card and calls updateData. updateData sends two requests one after the other
 * without waiting: getUserGameIndexNo through ApiGame fills the header, and updateList through
 * ApiCommon fills the list. A pull-to-refresh reloads only the list. Both callbacks call
 * resetLoading, so whichever response arrives first hides the loader and clears the refresh
 * indicators.
 */
package com.jalvilin.kissone;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.core.date.DateUtil;

import com.baoyz.widget.PullRefreshLayout;
import com.jalvilin.kissone.adapters.DarenAdapter;
import com.jalvilin.kissone.apis.ApiCommon;
import com.jalvilin.kissone.apis.ApiGame;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.customViews.layouts.MySwipeRefreshLayout;
import com.jalvilin.kissone.dataModels.RankingUserInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.tools.Dimen;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RankingActivity extends WSBaseActivity implements View.OnClickListener {
    /**
     * Created lazily by getApiCommon; apiGame below is created the same way by getApiGame.
     */
    private ApiCommon apiCommon;
    private ApiGame apiGame;

    private MySwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private DarenAdapter adapter;

    private WSImageView avarter;
    private TextView nameTV;
    private TextView countTagTV;
    private TextView labelTV;
    private FrameLayout countContainer;
    private View okButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);
        initViews();
        loadData();
    }

    private void initViews() {
        // The right bar image is 72 by 24 dp, converted to pixels here.
        int size72 = Dimen.dpToPixel(72);
        int size24 = Dimen.dpToPixel(24);

        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setTitle("");
        naviBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        naviBar.setRightImageResId(R.mipmap.nearby_ranking, size72, size24);
        naviBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                finish();
            }

            @Override
            public void rightButtonClick(View sender) {
                rightBarButtonClick();
            }
        };
        refreshLayout = findViewById(R.id.swipeRefrensh);
        refreshLayout.setItemCount(10);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        refreshLayout.setOnLoadListener(new MySwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
            }
        });

        recyclerView = findViewById(R.id.recycle_view);
        adapter = new DarenAdapter(this);
        recyclerView.setAdapter(adapter);

        countContainer = findViewById(R.id.count_container);
        avarter = findViewById(R.id.user_head);

        nameTV = findViewById(R.id.user_name_tv);
        countTagTV = findViewById(R.id.count_tag_tv);
        labelTV = findViewById(R.id.tag_tv);

        okButton = findViewById(R.id.ok_btn);
        okButton.setOnClickListener(this);
        // INVISIBLE hides the OK button but keeps its layout space, unlike GONE.
        boolean isFromGame = getIntent().getBooleanExtra("isFromGame", false);
        if (isFromGame) {
            okButton.setVisibility(View.INVISIBLE);
        }
    }

    private void rightBarButtonClick() {
        startActivity(new Intent(this, NearbyRankingActivity.class));
    }

    private void loadData() {
        showCircleLoading();
        // Stays hidden until getUserGameIndexNoResponse receives a non-null JSONObject.
        countContainer.setVisibility(View.INVISIBLE);
        updateData();
    }

    private void resetLoading() {
        hideCircleLoading();
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
    }

    private void updateData() {
        Map<String, Object> paramsMap = new HashMap();
        // Uses the device clock, formatted as a four-digit year and a zero-padded month joined by
        // a hyphen. updateList builds the same value separately.
        String month = DateUtil.format(new Date(), "yyyy-MM");
        paramsMap.put("month", month);
        Log.d("month", month);
        getApiGame().getUserGameIndexNo(paramsMap, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                resetLoading();
                // A null response is treated as a network timeout. A non-success code shows the
                // server message, if any, and leaves the header hidden.
                if (responseData == null) {
                    showToast(R.string.network_time_out);
                    return;
                }
                if (responseData.code != ResponseData.successCode) {
                    if (responseData.message != null) {
                        showToast(responseData.message);
                    }
                    return;
                }
                getUserGameIndexNoResponse(responseData.data);
            }
        });

        // Sent straight after the first request, so the two callbacks can arrive in either order.
        updateList();
    }

    private void getUserGameIndexNoResponse(Object data) {
        // A payload that is not a JSONObject throws ClassCastException. A null payload returns
        // early and leaves the header hidden.
        JSONObject json = (JSONObject) data;
        if (json == null)
            return;

        countContainer.setVisibility(View.VISIBLE);
        RankingUserInfo info = new RankingUserInfo(json);

        avarter.setImageWithUrl(info.headUrl, R.mipmap.avartar_default);
        nameTV.setText(info.userName);

        // labelTV gets the localized rank prefix followed directly by indexNo, with no separator.
        // countTagTV gets the score with two leading spaces.
        String countTag = getString(R.string.current_rangking_no);
        countTag = countTag + info.indexNo;
        labelTV.setText(countTag);
        String score = "  " + info.score;
        countTagTV.setText(score);
    }


    private ApiGame getApiGame() {
        if (apiGame == null)
            apiGame = new ApiGame(this);
        return apiGame;
    }


    private ApiCommon getApiCommon() {
        if (apiCommon == null)
            apiCommon = new ApiCommon(this);
        return apiCommon;
    }

    private void refresh() {
        // A pull gesture reloads only the list; the header keeps its last values.
        updateList();
    }


    private void updateList() {
        Map<String, Object> paramsMap = new HashMap();
        String month = DateUtil.format(new Date(), "yyyy-MM");
        // Asks for page 1 with a size of 1000, so up to 1000 entries come back in one call and no
        // further pages are requested.
        paramsMap.put("pageNum", 1);
        paramsMap.put("pageSize", 1000);
        paramsMap.put("month", month);
        getApiCommon().getPlaySortList(paramsMap, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                resetLoading();
                if (responseData == null) {
                    showToast(R.string.network_time_out);
                    return;
                }
                if (responseData.code != ResponseData.successCode) {
                    if (responseData.message != null) {
                        showToast(responseData.message);
                    }
                    return;
                }
                getPlaySortListResponse(responseData.data);
            }
        });
    }

    private void getPlaySortListResponse(Object data) {
        // Unchecked cast: the element type is not checked here, only when the adapter reads the
        // items.
        List<RankingUserInfo> arr = (List<RankingUserInfo>) data;
        adapter.updateItems(arr);
    }

    @Override
    public void onClick(View v) {
        // Matches by view id, so any view that shares okButton's id and uses this listener also
        // opens the game list.
        if (v.getId() == okButton.getId()) {
            startActivity(new Intent(this, GameListActivity.class));
        }
    }
}
