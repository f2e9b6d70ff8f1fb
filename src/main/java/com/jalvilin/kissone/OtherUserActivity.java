/*
 * Shows another user's profile, taking the user id from the launching intent's "userId" extra (0
 * when absent). onCreate binds the views, shows a default avatar and name, then asks ApiUser for
 * the user's data. A successful reply fills the game list in OtherUserAdapter and replaces the
 * avatar and name. The navigation bar's left button closes the screen and its right button opens
 * SettingActivity. The "more" button opens ProductListActivity for the same user id.
 */
package com.jalvilin.kissone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.adapters.OtherUserAdapter;
import com.jalvilin.kissone.apis.ApiUser;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.dataModels.GameInfo;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OtherUserActivity extends WSBaseActivity implements View.OnClickListener {

    private String mHeadUrl;
    private String mImagePath;
    private String newName;
    private WSImageView avarter;
    private TextView nameTV;
    private RecyclerView recyclerView;
    private OtherUserAdapter userAdapter;
    private ApiUser apiUser;
    private View moreBtn;

    /**
     * initViews has to run before initData, because initData writes into avarter and nameTV, which
     * initViews looks up.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_user);

        initViews();
        initData();
    }

    private void initViews() {
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle("");
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                finish();
            }

            @Override
            public void rightButtonClick(View view) {
                showSetting();
            }
        };

        avarter = findViewById(R.id.user_head);
        nameTV = findViewById(R.id.name_tv);
        moreBtn = findViewById(R.id.more_btn);

        // All three views send taps to onClick, but onClick only acts on moreBtn, so taps on the
        // avatar or the name do nothing.
        avarter.setOnClickListener(this);
        nameTV.setOnClickListener(this);
        moreBtn.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycle_view);
        userAdapter = new OtherUserAdapter(this);
        recyclerView.setAdapter(userAdapter);
    }

    private void initData() {
        // The header starts with the default avatar and no name until the server reply fills it
        // in getUserInfoResponse.
        UserInfo userInfo = new UserInfo();
        avarter.setImageWithUrl(userInfo.headUrl, R.mipmap.avartar_default);
        nameTV.setText(userInfo.userName);

        loadData();
    }

    /**
     * The loading indicator shown here is hidden as the first step of the reply callback, so it is
     * dismissed whatever the outcome.
     */
    private void loadData() {
        showCircleLoading();
        Map<String, Object> params = new HashMap<>();
        // A missing extra gives 0, and that 0 is sent to the server as the id without any check.
        long userId = getIntent().getLongExtra("userId", 0);
        params.put("userId", userId);

        getApiUser().getUserInfo(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData rspData) {
                hideCircleLoading();
                // A null reply means no response and shows the time-out toast. A non-success code
                // shows the server message only when there is one. Only a success reply is parsed.
                if (null == rspData) {
                    showToast(R.string.network_time_out);
                } else if (rspData.code != ResponseData.successCode) {
                    if (rspData.message != null) {
                        showToast(rspData.message);
                    }
                } else {
                    getUserInfoResponse(rspData.data);
                }
            }
        });
    }

    /**
     * The reply must hold a "user" object and a "games" array, while "indexNo" is optional. Any
     * JSON error inside the try ends the parse quietly, and the steps after it are skipped.
     */
    private void getUserInfoResponse(Object rspData) {
        JSONObject jsonObject = (JSONObject)rspData;
        if (jsonObject != null) {
            JSONObject userObject;
            JSONObject gameObject;
            JSONArray gameArray;

            try {
                userObject = jsonObject.getJSONObject("user");
                int indexNo = 0;
                // When the key is absent, the adapter receives indexNo 0.
                if (jsonObject.has("indexNo")) {
                    indexNo = jsonObject.getInt("indexNo");
                }
                gameArray = jsonObject.getJSONArray("games");

                List<GameInfo> dataList = new ArrayList<>();
                for (int i = 0; i < gameArray.length(); i ++) {
                    gameObject = gameArray.getJSONObject(i);

                    GameInfo info = new GameInfo(gameObject);
                    dataList.add(info);
                }

                // The list is filled before the header is parsed, so if building UserInfo fails,
                // the new list is shown beside the default avatar and name.
                userAdapter.updateData(dataList, indexNo);

                UserInfo userInfo = new UserInfo(userObject);
                avarter.setImageWithUrl(userInfo.headUrl, R.mipmap.avartar_default);
                nameTV.setText(userInfo.userName);

            } catch (Exception e) {

            }
        }
    }

    /**
     * Created on first use and then reused for every later request from this screen.
     */
    private ApiUser getApiUser() {
        if (apiUser == null) {
            apiUser = new ApiUser(this);
        }
        return apiUser;
    }

    private void showSetting() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    public void onClick(View v) {
        if (v.getId() == moreBtn.getId()) {
            // Reads the same extra as loadData, so the product list belongs to the user whose
            // profile is shown.
            long userId = getIntent().getLongExtra("userId", 0);

            Intent intent = new Intent(this, ProductListActivity.class)
                    .putExtra("userId", userId).putExtra("title", getString(R.string.friend_products));
            startActivity(intent);
        }
    }
}
