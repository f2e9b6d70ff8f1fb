/*
 * Shows this month's ranking list from the server, requested with distance 100, along with a
 * header for the signed-in user. The header uses the user's entry in the list, or a zero
 * placeholder if the user is missing. Both the first load and the pull to refresh send the same
 * request through updateList. The response callback clears every loading indicator before showing
 * the list, the empty label or an error toast. The OK button opens GameListActivity and is hidden
 * when the screen is opened with "isFromGame".
 */
package com.jalvilin.kissone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.core.date.DateUtil;

import com.baoyz.widget.PullRefreshLayout;
import com.jalvilin.kissone.adapters.DarenAdapter;
import com.jalvilin.kissone.apis.ApiGame;
import com.jalvilin.kissone.apis.ApiUser;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.customViews.layouts.MySwipeRefreshLayout;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.RankingUserInfo;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NearbyRankingActivity extends WSBaseActivity implements View.OnClickListener {
    private MySwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private DarenAdapter adapter;
    private ApiUser apiUser;
    private FrameLayout countContainer;

    private WSImageView avarter;
    private TextView nameTV, countTagTV, labelTV;
    private View okButton;
    private TextView emptyTV;
    private ApiGame apiGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);
        initViews();
        loadData();
    }

    private void initViews() {
        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setTitle("");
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


        //游戏后面进入的，隐藏掉OK 按钮
        boolean isGame = getIntent().getBooleanExtra("isFromGame", false);
        if (isGame) {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
            okButton.setVisibility(View.INVISIBLE);
        }

        emptyTV = findViewById(R.id.empty_tv);
    }

    private void loadData() {
        showCircleLoading();
        // The header stays hidden until a successful response fills it in updateHeader.
        countContainer.setVisibility(View.INVISIBLE);
        updateData();
    }

    /**
     * Stops the circle spinner and both pull indicators whatever started the request, so one reset
     * covers the first load and a refresh.
     */
    private void resetLoading() {
        hideCircleLoading();
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
    }

    private void updateData() {
        updateList();
    }

    private void getUserGameIndexNoResponse(Object object) {
        JSONObject json = (JSONObject) object;
        if (json == null) {
            return;
        }
        countContainer.setVisibility(View.VISIBLE);
        RankingUserInfo localUserInfo = new RankingUserInfo(json);
        avarter.setImageWithUrl(localUserInfo.headUrl, R.mipmap.avartar_default);
        nameTV.setText(localUserInfo.userName);
        String indexNo = getString(R.string.current_rangking_no) + localUserInfo.indexNo;
        labelTV.setText(indexNo);
        String count = localUserInfo.score + "";
        count = "  " + count;
        countTagTV.setText(count);
    }

    private ApiGame getApiGame() {
        if (apiGame == null) {
            apiGame = new ApiGame(this);
        }
        return apiGame;
    }

    /**
     * Created on first use and reused for later requests.
     */
    public ApiUser getApiUser() {
        if (apiUser == null) {
            apiUser = new ApiUser(this);
        }
        return apiUser;
    }

    private void refresh() {
        updateList();
    }

    /**
     * 获取本月排行榜列表
     */
    private void updateList() {
        Map<String, Object> params = new HashMap<String, Object>();
        Date currentTime = new Date();
        // Month key is the current device time formatted as four-digit year, hyphen, two-digit
        // month.
        String month_time = DateUtil.format(currentTime, "yyyy-MM");
        params.put("pageNum", 1);
        // One page of up to 1000 users; there is no paging past it.
        params.put("pageSize", 1000);

        params.put("month", month_time);
        params.put("distance", 100);

        getApiUser().getPlaySortList(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                // Reset comes before any check, so the spinners stop on success and on failure.
                resetLoading();
                if (responseData == null) {
                    // A null response is reported as a network timeout.
                    showToast(R.string.network_time_out);
                    return;
                }

                if (responseData.code != ResponseData.successCode) {
                    // A failure code without a message gives no feedback, and the old list stays.
                    if (responseData.message != null) {
                        showToast(responseData.message);
                    }
                    return;
                }
                getPlaySortListResponse(responseData.data);
            }
        });
    }

    /**
     * 获取有效列表， 此列表由后台返回
     */
    private void getPlaySortListResponse(Object object) {
        // Unchecked cast; the list is expected to be non-null because its size is read below.
        List<RankingUserInfo> users = (List<RankingUserInfo>) object;
        adapter.updateItems(users);
        RankingUserInfo myRankingUserInfo = getMyRankingUserInfo(users);
        updateHeader(myRankingUserInfo);
        // The header is still filled with the placeholder when the list is empty, next to the
        // empty label.
        if (users.size() == 0) {
            emptyTV.setVisibility(View.VISIBLE);
        } else {
            emptyTV.setVisibility(View.GONE);
        }
    }

    private RankingUserInfo getMyRankingUserInfo(List<RankingUserInfo> users) {
        RankingUserInfo findRankingUserInfo = null;
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
        for (int i = 0; i < users.size(); i++) {
            RankingUserInfo rankingUserInfo = users.get(i);
            // Compares user ids with ==, so the first entry with the signed-in user's id wins.
            if (rankingUserInfo.userId == userInfo.userId) {
                findRankingUserInfo = rankingUserInfo;
                break;
            }
        }

        if (findRankingUserInfo == null) {
            // Not ranked: a placeholder with rank 0 and score 0, using the name, avatar and id
            // from the stored account.
            findRankingUserInfo = new RankingUserInfo();
            findRankingUserInfo.indexNo = 0;
            findRankingUserInfo.score = 0;
            findRankingUserInfo.headUrl = userInfo.headUrl;
            findRankingUserInfo.userName = userInfo.userName;
            findRankingUserInfo.userId = userInfo.userId;
        }
        return findRankingUserInfo;
    }

    /**
     * 根据列表数据审核更新头部, 如果没有列表， 则显示为零0
     */
    private void updateHeader(RankingUserInfo rankingUserInfo) {
        countContainer.setVisibility(View.VISIBLE);
        avarter.setImageWithUrl(rankingUserInfo.headUrl, R.mipmap.avartar_default);
        nameTV.setText(rankingUserInfo.userName);
        // Label is the string resource followed by the rank number, so a placeholder shows rank 0.
        String indexNo = getString(R.string.current_rangking_no) + rankingUserInfo.indexNo;
        labelTV.setText(indexNo);
        String count = rankingUserInfo.score + "";
        // The score is shown after two leading spaces, so score 15 becomes "  15".
        count = "  " + count;
        countTagTV.setText(count);
    }

    @Override
    public void onClick(View v) {
        // Matches by view id; the OK button is the only view given this listener.
        if (v.getId() == okButton.getId()) {
            Intent intent = new Intent(this, GameListActivity.class);
            startActivity(intent);
        }
    }
}
