/*
 * Shows the settings list and turns row taps into navigation. onResume asks ApiUser for the login
 * type each time the screen returns and passes the registerType and its matching account to the
 * adapter. didSelectedAtIndex maps rows 0, 1, 2 and 4 to AboutActivity, MendPasswordActivity,
 * MendEmialActivity and the delete-account flow. Deleting asks for confirmation, calls
 * vanishAccount, and on success signs out through AccountManager and restarts the task at
 * LoginActivity. A single ApiUser, created on first use, serves both requests.
 */
package com.jalvilin.kissone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.adapters.SettingAdapter;
import com.jalvilin.kissone.apis.ApiUser;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.dialogs.AlertDialog;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.interfaces.AlertDialogListener;
import com.jalvilin.kissone.interfaces.HttpRequestListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Settings list (SettingAdapter): about, phone, email, WeChat, delete account and the sign-out
 * footer, which SettingAdapter handles itself. The phone, email and WeChat rows show the login type
 * that ApiUser.getUserType reports.
 */
public class SettingActivity extends WSBaseActivity implements SettingAdapter.SettingAdapterListener {

    private RecyclerView recyclerView;
    private SettingAdapter mAdapter;
    /**
     * Stays null until getApiUser creates it, then is reused by every reload and by the delete
     * request.
     */
    private ApiUser apiUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so a phone or email changed in the screens opened from here shows.
        loadUserType();
    }

    private void initViews() {
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getString(R.string.setting));
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                finish();
            }

            @Override
            public void rightButtonClick(View sender) {
            }
        };

        recyclerView = findViewById(R.id.recycle_view);
        mAdapter = new SettingAdapter(this);
        // Row taps come back to didSelectedAtIndex through this listener.
        mAdapter.listener = this;
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Creates the ApiUser on first call and returns that same instance afterwards.
     */
    private ApiUser getApiUser() {
        if (apiUser == null) {
            apiUser = new ApiUser(this);
        }
        return apiUser;
    }

    private void loadUserType() {
        // An empty map, so the request carries no parameters of its own.
        Map<String, Object> params = new HashMap<>();
        getApiUser().getUserType(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                // A null reply is reported as a network timeout, and the rows keep what they
                // showed before.
                if (data == null) {
                    showToast(R.string.network_time_out);
                    return;
                }
                // On a server error the message is shown only if there is one, and the rows are
                // left unchanged.
                if (data.code != ResponseData.successCode) {
                    if (data.message != null) {
                        showToast(data.message);
                    }
                    return;
                }
                // The cast assumes the reply body is a JSONObject. A null body leaves the rows as
                // they were.
                JSONObject json = (JSONObject) data.data;
                if (json != null) {
                    // registerType (as in UserInfo): 1 phone, 2 email, 3 WeChat. The phone or email
                    // row shows the account that goes with it.
                    int loginType = json.optInt("registerType");
                    // For example, registerType 2 reads "email", while 1, 3 or a missing value
                    // (optInt gives 0) read "phone". optString gives "" when that key is absent.
                    String account = json.optString(loginType == 2 ? "email" : "phone");
                    mAdapter.setUserType(loginType, account);
                }
            }
        });
    }

    @Override
    public void didSelectedAtIndex(int index, boolean isChecked) {
        // Row indexes are fixed by SettingAdapter's row order, so reordering rows there means
        // changing these numbers as well.
        if (index == 0) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (index == 1) {
            // MendPasswordActivity changes the phone number.
            startActivity(new Intent(this, MendPasswordActivity.class));
        } else if (index == 2) {
            startActivity(new Intent(this, MendEmialActivity.class));
        } else if (index == 4) {
            willVanishAccount();
        }
        // Row 3 (WeChat) only shows whether WeChat is the login type; there is nothing to open.
    }

    /**
     * Only the confirm button goes on to vanishAccount. The cancel handler does nothing.
     */
    private void willVanishAccount() {
        AlertDialog dg = new AlertDialog(this);
        dg.show();
        dg.setTitle(getString(R.string.are_you_sure_to_vanish_account));
        dg.setConfirmText(getString(R.string.ok));
        dg.setCancelText(getString(R.string.cancel));
        dg.listener = new AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                vanishAccount();
            }

            @Override
            public void cancelBtnClicked() {
            }
        };
    }

    private void vanishAccount() {
        // The callback hides this indicator before any branch, so it goes away whatever the
        // outcome.
        showCircleLoading();
        getApiUser().vanishAccount(new HashMap<String, Object>(), new HttpRequestListener() {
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
                // The account is gone: the same way out as signing out.
                AccountManager.getInstance().signOut(SettingActivity.this);
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back from the
                // login screen cannot return to these screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }
}
