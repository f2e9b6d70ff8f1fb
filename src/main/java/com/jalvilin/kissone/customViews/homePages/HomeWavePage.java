/*
 * Shows a paged, pull-to-refresh list of wave entries fetched from the server, and opens the wave
 * screen from a tab button. initViews inflates the layout and wires the swipe layout's refresh and
 * load callbacks to refresh and loadMore, both of which end in loadDataAtIndex. Each successful
 * response is handled by getWaveListResponse, which decorates the items, replaces or extends the
 * adapter's list, and records pageNum and isLoadAll, the state that the next loadMore reads.
 * startLoadData fetches only once per instance, while reloadData always fetches page 1 again.
 */
package com.jalvilin.kissone.customViews.homePages;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.jalvilin.kissone.AddDeviceActivity;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.WSBaseActivity;
import com.jalvilin.kissone.WaveActivity;
import com.jalvilin.kissone.adapters.HomeWaveAdapter;
import com.jalvilin.kissone.apis.ApiWave;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.blueUtils.BTDeviceInfo;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.customViews.layouts.MySwipeRefreshLayout;
import com.jalvilin.kissone.dataModels.WaveInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.viewHolders.LoadMoreViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeWavePage extends FrameLayout implements  View.OnClickListener {

    private MySwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Set by the first startLoadData call, so later calls do not fetch again.
     */
    private boolean isLoaded;
    private HomeWaveAdapter waveAdapter;
    private ApiWave apiWave;
    private View tabButton;

    public HomeWavePage(Context context) {
        super(context);
        initViews(context);
    }

    public HomeWavePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HomeWavePage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        View rootView = View.inflate(context, R.layout.view_home_wave_page, null);
        addView(rootView);
        refreshLayout = findViewById(R.id.swipeRefrensh);
        // Uses the same 10 as the pageSize sent with each request.
        refreshLayout.setItemCount(10);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                HomeWavePage.this.refresh();
            }
        });
        refreshLayout.setOnLoadListener(new MySwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                HomeWavePage.this.loadMore();
            }
        });

        recyclerView = rootView.findViewById(R.id.recycle_view);
        waveAdapter = new HomeWaveAdapter(context);
        recyclerView.setAdapter(waveAdapter);

        tabButton = findViewById(R.id.tab_button);
        tabButton.setOnClickListener(this);
    }

    /**
     * Requests page 1 without calling setRefreshing, unlike loadData, because it is triggered by
     * the layout's own pull gesture.
     */
    private void refresh(){
        loadDataAtIndex(1);
    }

    /**
     * Asks for the page after the last one that loaded successfully, and does nothing once the
     * list holds all total items, for example after page 3 brought the count to 25 of 25.
     */
    private void loadMore(){
        if( !isLoadAll ) {
            loadDataAtIndex(pageNum + 1);
        }
    }

    /**
     * Programmatic load: no pull gesture started the spinner here, so it is turned on before page
     * 1 is fetched.
     */
    private void loadData(){
        refreshLayout.setRefreshing(true);
        loadDataAtIndex(1);
    }

    /**
     * Clears both the pull indicator and the load-more indicator; it is called first in every
     * response, whether it succeeded or failed.
     */
    private void resetLoading(){
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
    }

    public void reloadData(){
        loadData();
    }

    public void startLoadData(){
        if( !isLoaded ) {
            isLoaded = true;
            loadData();
        }
    }

    /**
     * Last page that loaded successfully, and whether the list already holds all total items; both
     * are set only in getWaveListResponse.
     */
    private int pageNum;
    private boolean isLoadAll;

    /**
     * Builds the paging query (pageNum = index, pageSize 10, plus the current Bluetooth device's
     * madaType when a device exists) and sends it. The listener captures index so the response
     * knows which page it answers.
     */
    private void loadDataAtIndex(final int index) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pageNum", index);
        params.put("pageSize", 10);
        BTDeviceInfo deviceInfo = BluetoothControl.getInstance().getCurrentDeviceInfo();
        if( deviceInfo != null ) {
            params.put("madaType", deviceInfo.madaType);
        }
        getApiWave().getWaveList(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData){
                // Stops the indicators before branching, so a failed request does not leave them
                // spinning.
                resetLoading();

                // A null response is reported as a network timeout. A non-success code shows the
                // server message only when there is one. Neither case touches pageNum or the list.
                if (responseData == null) {
                    showToast(R.string.network_time_out);
                }else{
                    if (responseData.code != ResponseData.successCode ) {
                        if (responseData.message != null) {
                            showToast(responseData.message);
                        }
                    }else{
                        getWaveListResponse(responseData, index);
                    }
                }
            }
        });
    }

    /**
     * Each item gets one random index from 0 to 3, which picks a matching background and more-icon
     * pair. Page 1 replaces the adapter's list, and any other page is appended to the adapter's
     * current list. The footer state compares the combined size with total: with total 25 and 10
     * per page, pages 1 and 2 give 10 and 20 (still loading), and page 3 gives 25 (end).
     */
    private void getWaveListResponse(ResponseData responseData, int page){
        int total = responseData.total;
        List<WaveInfo> itemList = (List) responseData.data;
        // A success response without data leaves the list, pageNum and footer unchanged.
        if( itemList == null ) return;

        for(int i = 0; i < itemList.size(); ++i ) {
            int index = getRandomNumber(0, 3);
            int bgId = getBKResIDByIndex(index);
            int moreId = getMoreResIDByIndex(index);

            WaveInfo wave = itemList.get(i);
            wave.bkResId = bgId;
            wave.moreResId = moreId;
        }

        List<WaveInfo> curList = waveAdapter.getItems();

        pageNum = page;
        if( pageNum != 1 ){
            if( curList != null ) curList.addAll(itemList);
        }else{
            curList = itemList;
        }
        waveAdapter.updateItems(curList);
        if( curList.size() < total ){
            isLoadAll = false;
            waveAdapter.updateLoadMoreState(LoadMoreViewHolder.LoadMoreState.LoadMoreState_Loading);
        }else{
            isLoadAll = true;
            waveAdapter.updateLoadMoreState(LoadMoreViewHolder.LoadMoreState.LoadMoreState_End);
        }
    }

    /**
     * Created on the first request and reused afterwards.
     */
    private ApiWave getApiWave(){
        if( apiWave == null ){
            apiWave = new ApiWave(this.getContext());
        }
        return apiWave;
    }


    public void showToast(String msg){
        Toast.makeText(this.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId){
        Toast.makeText(this.getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        // Because of the cast, the hosting context must be a WSBaseActivity. Without a connected
        // device, the user is sent to AddDeviceActivity instead of the wave screen.
        if( v.getId() == tabButton.getId() ) {
            WSBaseActivity activity = (WSBaseActivity) getContext();
            if( !activity.checkConnect() ){
                Intent intent = new Intent(activity, AddDeviceActivity.class);
                activity.startActivity(intent);
                return;
            }

            Intent intent = new Intent(getContext(), WaveActivity.class);
            getContext().startActivity(intent);
        }
    }

    /**
     * Math.random() lies in [0,1). Multiplied by 100 it lies in [0,100), and % (max-min+1) folds
     * it into [0, max-min+1) before min is added. For (0,3): 0.4567 gives 45.67 % 4 = 1.67, which
     * truncates to 1.
     */
    private int getRandomNumber(int min, int max) {
        double randomNumber = Math.random();
        return (int) (min + randomNumber * 100 % (max - min + 1));
    }

    /**
     * An index outside 0-3 yields 0 rather than a drawable.
     */
    private int getBKResIDByIndex( int index ){
        if( index == 0 ) return R.drawable.shape_wave_bk1;
        if( index == 1 ) return R.drawable.shape_wave_bk2;
        if( index == 2 ) return R.drawable.shape_wave_bk3;
        if( index == 3 ) return R.drawable.shape_wave_bk4;
        return 0;
    }

    /**
     * Uses the same 0-3 index as getBKResIDByIndex, so each background keeps its matching icon.
     */
    private int getMoreResIDByIndex( int index ){
        if( index == 0 ) return R.mipmap.wave_more1;
        if( index == 1 ) return R.mipmap.wave_more2;
        if( index == 2 ) return R.mipmap.wave_more3;
        if( index == 3 ) return R.mipmap.wave_more4;
        return 0;
    }
}
