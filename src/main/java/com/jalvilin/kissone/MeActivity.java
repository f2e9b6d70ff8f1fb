/*
 * Shows the signed-in user's avatar, name and game list, and lets the user change the avatar and
 * the name. onCreate builds the views and fills the header from the UserInfo stored in
 * AccountManager. It then refreshes from the server through ApiUser.getUserInfo, and on success
 * fills the adapter and copies selected fields back into the stored user. Tapping the avatar, or
 * the name or edit button, opens another activity for a result. onActivityResult keeps the
 * returned values in fields and sends an update request. The matching response handler reads those
 * fields to refresh the view, save the user and broadcast "kUserUpdateNotification" locally.
 */
package com.jalvilin.kissone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.adapters.MeUserAdapter;
import com.jalvilin.kissone.apis.ApiUser;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.GameInfo;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.tools.Dimen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeActivity extends WSBaseActivity implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult in onClick and matched in onActivityResult,
     * which tells the avatar picker's result from the name editor's by them, so the two values
     * must differ.
     */
    final static int kHead_Url_Request_code = 1000;
    final static int kMend_Name_Request_code = 1001;

    private WSImageView avarter;
    private TextView nameTV;
    private RecyclerView recyclerView;
    private View moreBtn;
    private View editBtn;

    private MeUserAdapter userAdapter;

    /**
     * Set from the avatar picker's result in onActivityResult and read later by
     * updateUserIconResponse. mHeadUrl is what the server and the stored user receive; mImagePath
     * is what the avatar view shows once the update succeeds.
     */
    private String mHeadUrl;
    private String mImagePath;
    /**
     * Kept in a field because the name is applied to the view and the stored user only in
     * updateUserNameResponse, after the server reply, not when the request is sent.
     */
    private String newName;

    /**
     * Created on first use by getApiUser and then reused for every request this screen makes.
     */
    private ApiUser apiUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        initViews();
        initData();
    }

    /**
     * Finds the views, routes taps on the avatar, name, more and edit views to onClick, and
     * attaches the adapter. It must run before initData, which writes into avarter and nameTV.
     */
    private void initViews() {

        // 25 dp converted to pixels for the settings icon shown on the right of the bar.
        final int imageWidth = Dimen.dpToPixel(25);
        final int imageHeight = Dimen.dpToPixel(25);

        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle("");
        navigationBar.setRightImageResId(R.mipmap.setting_icon, imageWidth, imageHeight);
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);

        // The left button closes this screen and the right button opens SettingActivity.
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                finish();
            }

            @Override
            public void rightButtonClick(View sender) {
                showSetting();
            }
        };

        avarter = findViewById(R.id.user_head);
        nameTV = findViewById(R.id.name_tv);

        moreBtn = findViewById(R.id.more_btn);
        editBtn = findViewById(R.id.edit_btn);

        avarter.setOnClickListener(this);
        nameTV.setOnClickListener(this);
        moreBtn.setOnClickListener(this);
        editBtn.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycle_view);
        userAdapter = new MeUserAdapter(this);
        recyclerView.setAdapter(userAdapter);

    }

    /**
     * Fills the header from the locally stored user at once, so it is not empty while the server
     * refresh started by loadData is in flight.
     */
    private void initData() {

        final UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
        avarter.setImageWithUrl(userInfo.headUrl, R.mipmap.avartar_default);
        nameTV.setText(userInfo.userName);

        loadData();

    }

    /**
     * Sends the stored userId and hides the loading indicator on every reply. A null reply shows a
     * timeout toast. A non-success code shows the server message only if one is present. Only a
     * success reaches getUserInfoResponse.
     */
    private void loadData() {

        showCircleLoading();

        Map<String, Object> params = new HashMap<>();
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
        params.put("userId", userInfo.userId);

        getApiUser().getUserInfo(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                hideCircleLoading();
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

                getUserInfoResponse(data.data);

            }
        });

    }

    /**
     * Expects a JSONObject with a "user" object, a "games" array and an optional "indexNo" that
     * defaults to 0. Each array element becomes a GameInfo in the same order, and the list and
     * index go to the adapter together.
     */
    private void getUserInfoResponse(Object data) {

        JSONObject json = (JSONObject)data;

        // A null payload returns early, so the header keeps showing the cached user.
        if (json == null) {
            return;
        }

        // The first JSON call that throws skips every later step. For example, a missing "games"
        // key throws before the adapter or the stored user is touched.
        try
        {

            JSONObject jsonUser = json.getJSONObject("user");
            int indexNo = 0;
            if (json.has("indexNo")) {
                indexNo = json.getInt("indexNo");
            }

            JSONArray array = json.getJSONArray("games");

            List<GameInfo> list = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {

                JSONObject jsonGame = array.getJSONObject(i);
                GameInfo gameInfo = new GameInfo(jsonGame);
                list.add(gameInfo);
            }

            userAdapter.updateData(list, indexNo);

            UserInfo info = new UserInfo(jsonUser);

            // Only headUrl, userName, sexyType, openGameScore and openModel are copied from the
            // server's user, so other stored fields such as userId keep their local values.
            UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
            userInfo.headUrl = info.headUrl;
            userInfo.userName = info.userName;
            userInfo.sexyType = info.sexyType;
            userInfo.openGameScore = info.openGameScore;
            userInfo.openModel = info.openModel;

            // Saved through AccountManager so that later getUserInfo calls, here and elsewhere,
            // return the refreshed values.
            AccountManager.getInstance().setUser(this, userInfo);

            avarter.setImageWithUrl(info.headUrl, R.mipmap.avartar_default);
            nameTV.setText(info.userName);

        }
        catch (Exception e)
        {

        }

    }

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

    /**
     * Dispatches by comparing the tapped view's id with the ids of the stored views. The name text
     * and the edit button open the same editor with the same request code.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == avarter.getId()) {
            Intent intent = new Intent(this, UserHeadPickerActivity.class);
            startActivityForResult(intent, kHead_Url_Request_code);
        } else if (v.getId() == nameTV.getId() || v.getId() == editBtn.getId()) {
            Intent intent = new Intent(this, SettingTitleActivity.class);
            UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
            // Pre-fills the editor with the current stored name; the edited value comes back under
            // "newText" in onActivityResult.
            intent.putExtra("text", userInfo.userName);
            intent.putExtra("title", getString(R.string.mend_user_name));
            startActivityForResult(intent, kMend_Name_Request_code);
        } else if (v.getId() == moreBtn.getId()) {
            UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
            Intent intent = new Intent(this, ProductListActivity.class);
            // Passes the stored userId so the product list shows this user's products under the
            // "my products" title.
            intent.putExtra("userId", userInfo.userId);
            intent.putExtra("title", getString(R.string.my_products));
            startActivity(intent);
        }
    }

    /**
     * Only RESULT_OK starts a server update. A cancelled picker or editor leaves the fields, the
     * view and the stored user unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == kHead_Url_Request_code) {

            if (resultCode == RESULT_OK) {

                // The picker returns two values: "image_path" for local display and "url" for the
                // server. Both are saved before the request so the response handler can use them.
                mImagePath = data.getStringExtra("image_path");
                mHeadUrl = data.getStringExtra("url");
                updateUserIcon(mHeadUrl);
            }
        } else if (requestCode == kMend_Name_Request_code) {
            if (resultCode == RESULT_OK) {
                newName = data.getStringExtra("newText");
                updateUserName(newName);
            }
        }

    }

    /**
     * Sends only headUrl. The reply is handled the same way as in loadData: null means a timeout
     * and a non-success code means an optional server message.
     */
    private void updateUserIcon(String headUrl) {
        Map<String, Object> params = new HashMap<>();
        params.put("headUrl", headUrl);
        showCircleLoading();
        getApiUser().update(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                hideCircleLoading();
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

                    updateUserIconResponse(data.data);
            }
        });
        }

    /**
     * Runs only after the server accepted the new URL. The avatar view is loaded from the local
     * image path, while the stored user gets the URL. The broadcast then tells any local receivers
     * that the user changed.
     */
    private void updateUserIconResponse(Object data) {
        avarter.setImageWithUrl(mImagePath, R.mipmap.avartar_default);

        UserInfo info = AccountManager.getInstance().getUserInfo(this);
        info.headUrl = mHeadUrl;
        AccountManager.getInstance().setUser(this, info);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("kUserUpdateNotification"));
    }

    /**
     * Sends only userName, with the same loading indicator and reply handling as updateUserIcon.
     */
    private void updateUserName(String name) {
        Map<String, Object> params = new HashMap<>();
        params.put("userName", name);
        showCircleLoading();
        getApiUser().update(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                hideCircleLoading();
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

                updateUserNameResponse(data.data);

            }
        });
    }

    /**
     * Applies newName to the label and the stored user only after the server accepted it, then
     * sends the same local broadcast as the avatar update.
     */
    private void updateUserNameResponse(Object data) {
        nameTV.setText(newName);
        UserInfo info = AccountManager.getInstance().getUserInfo(this);
        info.userName = newName;
        AccountManager.getInstance().setUser(this, info);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("kUserUpdateNotification"));
    }

}
