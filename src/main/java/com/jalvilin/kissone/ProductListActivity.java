/*
 * Fetches a toy list for the user id passed in the launching Intent and shows it in a
 * ProductListAdapter inside a pull-to-refresh layout. onCreate sets up the views and then calls
 * loadData, which shows the refresh spinner itself and calls updateData. A pull gesture calls
 * refresh, which calls the same updateData, so the first load and later reloads send the same
 * request. Each response stops both the refresh and load indicators before it checks the result,
 * so the spinner stops on failure too.
 */
package com.jalvilin.kissone;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.jalvilin.kissone.adapters.ProductListAdapter;
import com.jalvilin.kissone.apis.ApiUser;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.layouts.MySwipeRefreshLayout;
import com.jalvilin.kissone.interfaces.HttpRequestListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductListActivity extends WSBaseActivity {
    /**
     * Created lazily by getApiUser on the first request, then reused for every later request.
     */
    private ApiUser apiUser;
    private ProductListAdapter adapter;
    private MySwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);
        initViews();
        loadData();
    }

    private void initViews() {
        // Null when the launching Intent has no "title" extra.
        String title = getIntent().getStringExtra("title");
        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setTitle(title);
        naviBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        naviBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                finish();
            }

            @Override
            public void rightButtonClick(View sender) {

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
        adapter = new ProductListAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    private void refresh() {
        updateData();
    }

    private void loadData() {
        // The first load does not come from a pull gesture, so the spinner is turned on by hand
        // here.
        refreshLayout.setRefreshing(true);
        updateData();
    }

    private void resetLoading() {
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
    }


    private void updateData() {
        // Defaults to 0 when the Intent has no "userId" extra, and the request is still sent with
        // 0.
        long userId = getIntent().getLongExtra("userId", 0);
        Map<String, Object> paramsMap = new HashMap();
        paramsMap.put("userId", userId);
        getApiUser().getToyList(paramsMap, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                // Runs before any result check, so a timeout or a server error still clears the
                // indicators.
                resetLoading();
                // A null response is treated as a network timeout.
                if (responseData == null) {
                    showToast(R.string.network_time_out);
                    return;
                }
                // Any code other than successCode shows the server message, if there is one, and
                // leaves the current list as it is.
                if (responseData.code != ResponseData.successCode) {
                    if (responseData.message != null) {
                        showToast(responseData.message);
                    }
                    return;
                }
                getToyListResponse(responseData.data);
            }
        });
    }

    private void getToyListResponse(Object data) {
        if (data == null)
            return;
        // Unchecked cast: a payload that is not a List throws ClassCastException here.
        adapter.updateItems((List) data);
    }

    private ApiUser getApiUser() {
        if (apiUser == null)
            apiUser = new ApiUser(this);
        return apiUser;
    }


}
