/*
 * Ranking tab page with a pull-to-refresh RecyclerView driven by HomeRankingAdapter and laid out
 * by CustomLinearLayoutManager. startLoadData runs the first fetch once with the spinner on, and
 * each pull fetches again. A fetch sends the current month to ApiCommon.getPlayHomeData, clears
 * the indicators, then passes the JSON object to the adapter or shows a toast for a missing or
 * failed response. The tab button opens RankingActivity.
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
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.core.date.DateUtil;

import com.baoyz.widget.PullRefreshLayout;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.RankingActivity;
import com.jalvilin.kissone.adapters.HomeRankingAdapter;
import com.jalvilin.kissone.apis.ApiCommon;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.layouts.CustomLinearLayoutManager;
import com.jalvilin.kissone.customViews.layouts.MySwipeRefreshLayout;
import com.jalvilin.kissone.interfaces.HttpRequestListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HomeRankingPage extends FrameLayout implements View.OnClickListener{

    private MySwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private HomeRankingAdapter rankingAdapter;

    private View tabButton;

    /**
     * Set by the first startLoadData call so repeated calls, such as on every tab switch, don't
     * refetch; pull refreshes bypass it.
     */
    private boolean isLoaded;
    private ApiCommon apiCommon;

    public HomeRankingPage(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public HomeRankingPage(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HomeRankingPage(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        View view = View.inflate(context, R.layout.view_home_ranking_page, null);
        addView(view);

        // The ids must exist in view_home_ranking_page, or findViewById returns null and the next
        // call throws.
        refreshLayout = view.findViewById(R.id.swipeRefrensh);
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

        recyclerView = view.findViewById(R.id.recycle_view);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        rankingAdapter = new HomeRankingAdapter(context);
        recyclerView.setAdapter(rankingAdapter);

        tabButton = findViewById(R.id.tab_button);
        tabButton.setOnClickListener(this);
    }

    private void refresh(){
        updateData();
    }

    private void loadData(){
        // The first load has no pull gesture behind it, so the spinner is switched on explicitly.
        refreshLayout.setRefreshing(true);
        updateData();
    }

    private void resetLoading(){
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
    }

    public void startLoadData(){
        if (!isLoaded){
            isLoaded = true;
            loadData();
        }
    }

    private void updateData(){
        Map<String, String> data = new HashMap<>();
        // Rankings are requested for the month of the device clock when updateData runs, formatted
        // as four-digit year, a dash and two-digit month.
        data.put("month", DateUtil.format(new Date(), "yyyy-MM"));
        getApiCommon().getPlayHomeData(data, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                // Each branch calls resetLoading before returning, so the spinner stops on
                // timeout, on error and on success alike.
                if (responseData == null) {
                    resetLoading();
                    showToast(R.string.network_time_out);
                    return;
                }
                // A non-success code shows the server's message if there is one; a null message
                // fails without feedback.
                if (!(responseData.code == ResponseData.successCode)){
                    resetLoading();
                    if (responseData.message != null){
                        showToast(responseData.message);
                    }
                    return;
                }

                resetLoading();
                getPlayHomeDataResponse(responseData.data);
            }
        });
    }

    private void getPlayHomeDataResponse(Object object){
        // The cast throws if data is some other type; null data is ignored and leaves the list
        // unchanged.
        JSONObject jsonObject = (JSONObject)object;
        if (jsonObject == null){
            return;
        }

        rankingAdapter.updateData(jsonObject);
    }

    private void getPowerfulPlayer(){
        Map<String, String> data = new HashMap<>();
        data.put("month", DateUtil.format(new Date(), "yyyy-MM"));
        getApiCommon().getPowerfulPlayer(data, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                resetLoading();
                if (responseData == null) {
                    showToast(R.string.network_time_out);
                    return;
                }
                if (!(responseData.code == ResponseData.successCode)){
                    if (responseData.message != null){
                        showToast(responseData.message);
                    }
                    return;
                }

                getPowerfulPlayerResponse(responseData.data);
            }
        });
    }

    private void getPowerfulPlayerResponse(Object object){
        rankingAdapter.updateDataAll(object);
    }

    private ApiCommon getApiCommon(){
        // Created on the first request and reused afterwards.
        if (apiCommon == null){
            apiCommon = new ApiCommon(getContext());
        }

        return apiCommon;
    }

    public void showToast(String string){
        Toast.makeText(getContext(), string, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int id){
        Toast.makeText(getContext(), id, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View view) {
        // Opens the full ranking screen; this is the only click target the page registers.
        if (view.getId() == tabButton.getId()){
            Intent intent = new Intent(getContext(), RankingActivity.class);
            getContext().startActivity(intent);
        }
    }
}
