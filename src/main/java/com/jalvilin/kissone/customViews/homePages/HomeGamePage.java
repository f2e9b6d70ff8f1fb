/*
 * Home tab page that lists games in a RecyclerView fed by HomeGameAdapter, inside a
 * pull-to-refresh layout. startLoadData runs the first fetch once with the spinner on; later
 * fetches come from pulling the list or from a local broadcast with the action
 * kUpdateGameListNotification. Each fetch calls ApiCommon.getHomeData, clears the indicators, then
 * shows a toast for a missing or failed response or hands the JSON object to the adapter. The
 * broadcast receiver is registered on construction and stays registered until removeNotifications
 * is called.
 */
package com.jalvilin.kissone.customViews.homePages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.jalvilin.kissone.GameListActivity;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.adapters.HomeGameAdapter;
import com.jalvilin.kissone.apis.ApiCommon;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.layouts.MySwipeRefreshLayout;
import com.jalvilin.kissone.interfaces.HttpRequestListener;

import java.util.HashMap;

import org.json.JSONObject;

public class HomeGamePage extends FrameLayout implements View.OnClickListener{

    private MySwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private HomeGameAdapter homeGameAdapter;

    private View tabButton;

    /**
     * Set by the first startLoadData call so later calls do nothing; pull and broadcast refreshes
     * don't check it.
     */
    private boolean isLoaded;
    private ApiCommon apiCommon;

    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;

    public HomeGamePage(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public HomeGamePage(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HomeGamePage(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        View view = View.inflate(context, R.layout.view_home_game_page, null);
        addView(view);

        // This page's findViewById also searches the inflated child, so it finds the same view as
        // view.findViewById would.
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

        recyclerView = view.findViewById(R.id.recycle_view);
        homeGameAdapter = new HomeGameAdapter(context);
        recyclerView.setAdapter(homeGameAdapter);

        tabButton = findViewById(R.id.tab_button);
        tabButton.setOnClickListener(this);
        // The button is wired to open GameListActivity but starts hidden.
        tabButton.setVisibility(GONE);

        addNotifications();
    }

    private void refresh(){
        updateData();
    }

    /**
     * The first load has no pull gesture behind it, so the spinner is switched on explicitly
     * before fetching.
     */
    private void loadData(){
        refreshLayout.setRefreshing(true);
        updateData();
    }

    /**
     * Clears both the pull and the bottom-load indicators; it runs first on every response, so the
     * spinner stops whether the request succeeded or failed.
     */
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
        // Home data is requested with an empty parameter map.
        HashMap<String, String> data = new HashMap<>();
        getApiCommon().getHomeData(data, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                resetLoading();
                if (responseData == null) {
                    showToast(R.string.network_time_out);
                    return;
                }
                // A non-success code shows the server's message if there is one; a null message
                // fails without any feedback.
                if (!(responseData.code == ResponseData.successCode)){
                    if (responseData.message != null){
                        showToast(responseData.message);
                    }
                    return;
                }

                getHomeDataResponse(responseData.data);
            }
        });
    }

    private void getHomeDataResponse(Object object){
        // The cast throws if data is some other type; null data is ignored and leaves the list as
        // it was.
        JSONObject jsonObject = (JSONObject)object;
        if (jsonObject == null){
            return;
        }

        homeGameAdapter.updateData(jsonObject);
    }

    /**
     * Created on the first request and reused for all later ones.
     */
    private ApiCommon getApiCommon(){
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
        if (view.getId() == tabButton.getId()){
            Intent intent = new Intent(getContext(), GameListActivity.class);
            getContext().startActivity(intent);
        }
    }

    private void addNotifications(){
        // A sender must broadcast this exact action through LocalBroadcastManager to trigger a
        // reload.
        String actionName = "kUpdateGameListNotification";
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter intentFilter = new IntentFilter(actionName);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                 String actionName = intent.getAction();
                 // The filter already limits deliveries to this action, so this check always
                 // passes for broadcasts received here.
                 if (actionName.equals("kUpdateGameListNotification")){
                     updateData();
                 }
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Must be called when the page is discarded, because LocalBroadcastManager keeps the receiver,
     * and through the inner class this page, until it is unregistered.
     */
    public void removeNotifications(){
        if (localBroadcastManager != null){
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }
}
