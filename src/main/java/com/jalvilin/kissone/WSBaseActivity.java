/*
 * Base activity for the app's screens. On creation it makes the status bar transparent with
 * light-bar flags and a white navigation bar, and it watches window insets to switch a translucent
 * navigation bar on or off. Subclasses get helpers for a shared loading dialog, short-lived
 * success and failure dialogs, the soft keyboard, toasts, an in-layout spinner, and navigation to
 * user or game screens. Launching a game first requires a connected Bluetooth device. Game id 6
 * goes through a training-plan flow that uses cached train info or fetches the user's plan before
 * opening the ready-train or plan screen.
 */
package com.jalvilin.kissone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.blankj.utilcode.util.BarUtils;
import com.jalvilin.kissone.apis.ApiKegl;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.customViews.customViews.CircleLoadingView;
import com.jalvilin.kissone.dataModels.GameInfo;
import com.jalvilin.kissone.dataModels.KeglTrainInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.keglActivities.KeglPlanActivity;
import com.jalvilin.kissone.keglActivities.KeglReadyTrainActivity;
import com.jalvilin.kissone.managers.GameSettingManager;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.util.HashMap;

public class WSBaseActivity extends AppCompatActivity {

    private LoadingDialog mLoadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAndroidNativeLightStatusBar(true);
        // Together with LAYOUT_FULLSCREEN from the call above, a transparent colour lets content
        // draw beneath the status bar.
        getWindow().setStatusBarColor(Color.TRANSPARENT);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * True adds SYSTEM_UI_FLAG_LIGHT_STATUS_BAR and a white navigation bar. False drops that flag,
     * adds LAYOUT_STABLE and uses a black navigation bar. setSystemUiVisibility replaces the whole
     * flag mask, so each call discards flags set earlier.
     */
    protected void setAndroidNativeLightStatusBar(boolean dark) {
        View decor = getWindow().getDecorView();
        if (dark) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            setNavbarColor(Color.WHITE);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            setNavbarColor(Color.BLACK);
        }
    }

    public void setNavbarColor(int color) {
        Window window = this.getWindow();
        BarUtils.setNavBarColor(window, color);
        // Setting the listener replaces any earlier one on the decor view, so repeated calls leave
        // a single listener. Each inset pass reports the bottom inset in pixels.
        ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Log.d("compat","onApplyWindowInsets");
                int bottom = insets.getSystemWindowInsetBottom();
                navigationBarStatusChange(bottom);
                // Delegating to the default handling keeps the view's normal inset processing
                // after the flag change.
                return ViewCompat.onApplyWindowInsets(v, insets);
            }
        });
    }


    // A small bottom inset makes the navigation bar translucent; a large one clears it.
    private void navigationBarStatusChange(int height) {
        // Zero or negative insets are clamped to 1, so they count as small. For example, a bottom
        // of 0 becomes 1, which is below 100, so the window is translucent; a bottom of 126 clears
        // the flag.
        int barHeight = Math.max(1,height);
        Log.d("compat", "bar height:" + height);
        Window window = this.getWindow();
        if (barHeight < 100) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }


    /**
     * The dialog is created lazily and reused while it stays open, with its text replaced on each
     * call. hideLoading drops it, so the next call builds a fresh one.
     */
    public void showLoading(String text){
        if (mLoadingDialog == null){
            mLoadingDialog = new LoadingDialog(this);
        }
        mLoadingDialog.setLoadingText(text);
        mLoadingDialog.show();
    }
    public void hideLoading(){
        if (mLoadingDialog!= null){
            mLoadingDialog.close();
            // Nulling the field makes the next showLoading create a new dialog and keeps onDestroy
            // from closing this one again.
            mLoadingDialog = null;
        }
    }
    /**
     * Does nothing unless a loading dialog exists, so it must follow showLoading to take effect.
     */
    public void setInterceptBack(boolean intercept){
        if (mLoadingDialog!= null){
            mLoadingDialog.setInterceptBack(intercept);
        }
    }

    /**
     * Returns null when no loading dialog is currently open.
     */
    public LoadingDialog getLoadDialog(){
        return mLoadingDialog;
    }

    /**
     * Uses a throwaway dialog rather than mLoadingDialog, so it never disturbs an open loading
     * dialog. The dialog is shown before its text is set and loadSuccess runs.
     */
    public void showSuccessWithText(String text){
        LoadingDialog ld = new LoadingDialog(this);
        ld.closeSuccessAnim();
        ld.setShowTime(2000);
        ld.show();
        ld.setSuccessText(text);
        ld.setLoadSpeed(LoadingDialog.Speed.SPEED_TWO);
        ld.loadSuccess();
    }
    public void showFailedWithText(String text){
        LoadingDialog ld = new LoadingDialog(this);
        ld.closeFailedAnim();
        ld.setShowTime(2000);
        ld.show();
        ld.setFailedText(text);
        ld.setLoadSpeed(LoadingDialog.Speed.SPEED_TWO);
        ld.loadFailed();
    }

    public void showSoftInputFromWindow(EditText editText){

        // The view is made focusable first because requestFocus does nothing on a view that cannot
        // take focus.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    public void hideSoftInput(){
        View focusView = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to hide the keyboard from, so the call
        // is skipped.
        if (focusView != null){
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }


    public void showToast(String text){
        Toast.makeText(this,text,Toast.LENGTH_SHORT).show();
    }
    public void showToast(int stringId){
        Toast.makeText(this,stringId,Toast.LENGTH_SHORT).show();
    }

    public void showOtherUserActivity(long userId){
        Intent intent = new Intent(this,OtherUserActivity.class);
        intent.putExtra("userId",userId);
        this.startActivity(intent);
    }

    public void showGameWebActivity(int gameId, String url,int logoNameId){
        // With no connected device, the user is sent to AddDeviceActivity instead of the game.
        if (!checkConnect()){
            Intent intent = new Intent(this, AddDeviceActivity.class);
            startActivity(intent);
            return;
        }
        // Game id 6 skips GameWebActivity. Its GameInfo is stored in the GameSettingManager
        // singleton before the plan check, so whichever screen opens next can read it.
        if (gameId == 6){
            GameInfo gameInfo = new GameInfo();
            gameInfo.gameId = gameId;
            gameInfo.gameUrl = url;
            KeglTrainInfo trainInfo = GameSettingManager.getInstance().getTrainInfo();
            GameSettingManager.getInstance().setGameInfo(gameInfo);
            // Cached train info avoids a network request and goes straight to the ready screen.
            if (trainInfo != null) {
                showKeglReadyActivity();
                return;
            }
            this.getMyPlan();
            return;
        }
        Intent intent = new Intent(this,GameWebActivity.class);
        intent.putExtra("gameId",gameId);
        intent.putExtra("gameUrl",url);
        intent.putExtra("logoNameId",logoNameId);
        startActivity(intent);
    }

    /**
     * Works only in layouts that contain R.id.content_view. Each call adds another
     * CircleLoadingView without removing earlier ones, and hideCircleLoading clears them all.
     */
    public void showCircleLoading(){
        ConstraintLayout contentView = findViewById(R.id.content_view);
        if (contentView!= null){
            contentView.setVisibility(View.VISIBLE);
            CircleLoadingView circleLoadingView = new CircleLoadingView(this);
            contentView.addView(circleLoadingView);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
            );
            circleLoadingView.setLayoutParams(params);
        }
    }

    public void hideCircleLoading(){
        ConstraintLayout contentView = findViewById(R.id.content_view);
        if (contentView!= null){
           // This removes every child of content_view, not only spinners.
           contentView.removeAllViews();
           contentView.setVisibility(View.GONE);
        }
    }

    public boolean checkConnect(){
        // A missing device counts as not connected; otherwise the device's isConnected flag
        // decides.
        if (BluetoothControl.getInstance().getCurrentDeviceInfo() == null) {
            return false;
        }
        return BluetoothControl.getInstance().getCurrentDeviceInfo().isConnected;
    }

    private ApiKegl apiKegl;
    /**
     * Created once per activity on first use, then reused.
     */
    private ApiKegl getApiKegl(){
        if (apiKegl == null){
            apiKegl = new ApiKegl(this);
        }
        return apiKegl;
    }
    /**
     * Shows the loading dialog and sends an empty parameter map. The callback always hides the
     * dialog, then shows a timeout toast for a null response, or the server message for a
     * non-success code when one is present. Only a successful response reaches
     * getUserPlanResponse.
     */
    private void getMyPlan(){
        this.showLoading(this.getString(R.string.waitting));
        HashMap params = new HashMap<>();
        this.getApiKegl().getUserPlan(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                hideLoading();
                if (data == null){
                    showToast(R.string.network_time_out);
                    return;
                }
                if (data.code != ResponseData.successCode){
                    if (data.message != null) {
                        showToast(data.message);
                    }
                    return;
                }
                getUserPlanResponse(data.data);
            }
        });
    }
    private void getUserPlanResponse(Object data){
        // The cast expects the success payload to be a KeglTrainInfo. A null payload means the
        // user has no plan, so the plan screen opens; otherwise the info is cached for later
        // launches.
        KeglTrainInfo trainInfo = (KeglTrainInfo)data;
        if (trainInfo != null){
            GameSettingManager.getInstance().setTrainInfo(trainInfo);
            this.showKeglReadyActivity();
        }else {
            Intent intent = new Intent(this,KeglPlanActivity.class);
            startActivity(intent);
        }
    }
    private void showKeglReadyActivity(){
        Intent intent = new Intent(this, KeglReadyTrainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a loading dialog left open so it does not outlive the activity window. The field
        // is not cleared here.
        if (mLoadingDialog != null){
            mLoadingDialog.close();
        }
    }

}
