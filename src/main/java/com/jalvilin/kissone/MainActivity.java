/*
 * Runs the home screen: a three-page ViewPager with a tab bar whose underline tracks scrolling,
 * plus an avatar button and a device-link button. On resume it reconnects the cached Bluetooth
 * toy, then it listens for connect and disconnect callbacks to refresh the link icon and warn the
 * user. A weak BLE signal first shows a toast and starts a 10 second timer, and the timer
 * re-checks the status before showing the disconnect alert; isShowDisconnecedAlert and customTimer
 * coordinate that path. Separately it reports app enter and exit, the toy type, and location
 * updates to the server, and it shows an update dialog when the server reports a newer version
 * code. The underline math depends on updateSegmentLinePosition having measured the tab bar before
 * any scroll callback.
 */
package com.jalvilin.kissone;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.jalvilin.kissone.adapters.TabPagerAdapter;
import com.jalvilin.kissone.apis.ApiCommon;
import com.jalvilin.kissone.apis.ApiUser;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.blueUtils.BTDeviceInfo;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.blueUtils.DeviceManager;
import com.jalvilin.kissone.blueUtils.OnBTBatteryListener;
import com.jalvilin.kissone.blueUtils.OnBTListener;
import com.jalvilin.kissone.customViews.dialogs.AlertDialog;
import com.jalvilin.kissone.customViews.dialogs.UpdateAlertDialog;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.customViews.homePages.HomeGamePage;
import com.jalvilin.kissone.customViews.homePages.HomeRankingPage;
import com.jalvilin.kissone.customViews.homePages.HomeWavePage;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.dataModels.VersionInfo;
import com.jalvilin.kissone.interfaces.AlertDialogListener;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.managers.AppManager;
import com.jalvilin.kissone.managers.SettingManager;
import com.jalvilin.kissone.managers.WSLocationManager;
import com.jalvilin.kissone.tools.AndroidVersion;
import com.jalvilin.kissone.tools.AppUpdateUtil;
import com.jalvilin.kissone.tools.CommonUtil;
import com.jalvilin.kissone.tools.ContextVal;
import com.jalvilin.kissone.tools.CustomTimer;
import com.jalvilin.kissone.tools.Dimen;
import com.jalvilin.kissone.tools.MainHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends WSBaseActivity implements View.OnClickListener, OnBTListener, OnBTBatteryListener {
    /**
     * Assigned as the last step of onCreate, so it points at the most recently created instance.
     */
    public static MainActivity mainActivity;
    /**
     * Order is fixed and relied on by position elsewhere: index 0 is the game page, 1 the wave
     * page and 2 the ranking page, and callers cast by that index.
     */
    List<View> mListViews;
    private LinearLayout mSegmentBar;
    private View mSegmentLine;
    private ViewPager mViewPager;
    /**
     * Remembered so the underline can be placed again whenever window focus changes.
     */
    private int mSegmentIndex;
    /**
     * Distance in pixels the underline travels from the first tab to the last. It stays 0 until
     * updateSegmentLinePosition runs, and while it is 0 scrolling leaves the line under the first
     * tab.
     */
    private int mMaxDistance;
    private View mainView;
    private WSImageView avarter;
    private ImageView linkBtn;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Null whenever no signal re-check is pending, because stopTimer clears it.
     */
    private CustomTimer customTimer;
    /**
     * True while a disconnect alert is on screen; it stops a second alert from stacking on the
     * first.
     */
    private boolean isShowDisconnecedAlert;
    private ApiUser apiUser;
    private ApiCommon apiCommon;
    private WSLocationManager locationManager;
    private View shadowLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs before anything else because updateUserInfo and updateConnectedUI need
        // avarter and linkBtn to be set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initViews();
        addNotifications();
        enterApp();
        checkUpdate();
        startLocation();

        mainActivity = this;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // View widths are 0 until layout has run, and focus arrives after layout, so this is the
        // point where the underline gets a real position and mMaxDistance is measured.
        updateSegmentLinePosition(mSegmentIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only a device that was cached earlier is acted on; with no cached info, resume just
        // refreshes the listener and the icon.
        BTDeviceInfo deviceInfo = DeviceManager.getInstance().getCurrentDeviceInfo(this);
        if (deviceInfo != null) {
            boolean isConnected = checkConnect();
            // Reconnecting needs both a dropped link and the auto-connect flag. The reconnect is
            // tried only for BLE devices that have a non-empty local name and address.
            if (!isConnected && DeviceManager.getInstance().isAutoConnect) {
                BluetoothControl.getInstance().initBT(this);

                if (!TextUtils.isEmpty(deviceInfo.localName)) {
                    if (deviceInfo.isBleDevice) {
                        String address = deviceInfo.address;
                        if (!TextUtils.isEmpty(address)) {
                            // On Android 12 and later BLUETOOTH_CONNECT is a runtime permission,
                            // so without it the reconnect is skipped silently rather than
                            // requested here.
                            if (AndroidVersion.isAndroid12()) {
                                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED){
                                    BluetoothDevice device = BluetoothControl.getInstance().getBluetoothDeviceByAddress(address);
                                    if (device != null) {
                                        BluetoothControl.getInstance().connectDevice(device, this);
                                    }
                                }
                            }else {
                                BluetoothDevice device = BluetoothControl.getInstance().getBluetoothDeviceByAddress(address);
                                if (device != null) {
                                    BluetoothControl.getInstance().connectDevice(device, this);
                                }
                            }
                        }
                    }
                }
            }

            // This uses the connection state read before the reconnect attempt, so a reconnect
            // started above does not trigger this command.
            if (isConnected) {
                BluetoothControl.getInstance().sendCloseDevice();
            }
            // submitToy sends the report only when toyType is above 0.
            submitToy(deviceInfo.toyType, deviceInfo.displayName);
        }

        // Removing before adding keeps exactly one registration of this activity, however many
        // times it resumes.
        BluetoothControl.getInstance().removeBTListener(this);
        BluetoothControl.getInstance().addBTListener(this);
        updateConnectedUI();
    }

    private void initViews() {
        setupNaviBar();

        mainView = findViewById(R.id.main_view);
        avarter = findViewById(R.id.user_head);
        linkBtn = findViewById(R.id.link_btn);
        avarter.setOnClickListener(this);
        linkBtn.setOnClickListener(this);

        shadowLine = findViewById(R.id.shadow_line);
        // The pages are built once here and kept for the activity's lifetime, so each page object
        // keeps its own state across tab switches.
        mListViews = new ArrayList<>();
        HomeGamePage homeGamePage = new HomeGamePage(this);
        HomeWavePage homeWavePage = new HomeWavePage(this);
        HomeRankingPage homeRankingPage = new HomeRankingPage(this);

        mListViews.add(homeGamePage);
        mListViews.add(homeWavePage);
        mListViews.add(homeRankingPage);

        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(new TabPagerAdapter(mListViews));
        // Scroll events move the underline smoothly, while selection recolours the tabs and loads
        // the page's data.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                didPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                setSelectedIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mSegmentLine = findViewById(R.id.segment_line);
        mSegmentBar = findViewById(R.id.segment_bar);

        // Every child of the bar must be a LinearLayout whose first child is a TextView, because
        // setSelectedIndex and getTextViewAtIndex cast on that assumption.
        int childCount = mSegmentBar.getChildCount();
        for (int i = 0; i < childCount; i++) {
            LinearLayout item = (LinearLayout)mSegmentBar.getChildAt(i);
            item.setOnClickListener(this);
        }

        // Selecting tab 0 here starts loading the game page's data as soon as the screen is built.
        setSelectedIndex(0);
        updateUserInfo();
    }

    /**
     * Sizes a placeholder view to the system status bar height so the content below starts beneath
     * it.
     */
    private void setupNaviBar() {
        View statusBar = findViewById(R.id.status_bar);
        int h = Dimen.getStatusBarHeight(this);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)statusBar.getLayoutParams();
        params.height = h;
        statusBar.setLayoutParams(params);
    }

    private void updateSegmentLinePosition(int index) {
        int segWidth = mSegmentBar.getWidth();
        // Tabs are treated as equal widths. For example, a 300 px bar with 3 tabs gives itemWidth
        // 100 and mMaxDistance 200.
        int itemWidth = segWidth / mSegmentBar.getChildCount();
        int lineWidth = mSegmentLine.getWidth();
        mMaxDistance = segWidth - itemWidth;

        // Centres the line under the tab. With itemWidth 100, lineWidth 20 and index 2: (int)(200
        // + 50) = 250, minus 10 gives 240.
        int mergine = (int)((int)(itemWidth * index + itemWidth * 0.5) - lineWidth * 0.5);

        ConstraintLayout.LayoutParams llp = (ConstraintLayout.LayoutParams)mSegmentBar.getLayoutParams();


        // The line's margin is measured from the same edge as the bar's, so the bar's own left
        // margin is added to keep the line aligned with the tabs.
        int leftMergin = llp.leftMargin;

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)mSegmentLine.getLayoutParams();
        lp.leftMargin = mergine + leftMergin;
        mSegmentLine.setLayoutParams(lp);
    }

    private void didPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int segWidth = mSegmentBar.getWidth();
        // Each page is mapped to one bar width of scroll. With segWidth 300, position 1 and offset
        // 0.5, this gives 300 + 150 = 450.
        int pageScrollWidth = position * segWidth + (int)(positionOffset * segWidth);

        // Progress across all pages from 0 to 1. With 3 tabs, 450 / (2 * 300) = 0.75, so distance
        // = 200 * 0.75 = 150.
        float percent = ((float)pageScrollWidth) / ((mSegmentBar.getChildCount() - 1) * segWidth);
        float distance = mMaxDistance * percent;
        int itemWidth = segWidth / mSegmentBar.getChildCount();

        // Same centring as updateSegmentLinePosition: 50 + 150 - 20 / 2 = 190 for a 20 px line,
        // which sits midway between the centres of the second and third tabs.
        int mergin = (int)((float)(itemWidth * 0.5 + distance) - mSegmentLine.getWidth() * 0.5);

        ConstraintLayout.LayoutParams llp = (ConstraintLayout.LayoutParams)mSegmentBar.getLayoutParams();
        int leftMergin = llp.leftMargin;

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)mSegmentLine.getLayoutParams();
        lp.leftMargin = mergin + leftMergin;
        mSegmentLine.setLayoutParams(lp);
    }

    private void setSelectedIndex(int index) {
        int selectColor = getResources().getColor(R.color.tab_color_h);
        int color = getResources().getColor(R.color.tab_color);
        int childCount = mSegmentBar.getChildCount();
        // Every tab is reset to the normal colour first, so only the chosen one ends up
        // highlighted.
        for (int i = 0; i < childCount; i++) {
            TextView textView = getTextViewAtIndex(i);
            textView.setTextColor(color);
        }

        TextView textView = getTextViewAtIndex(index);
        textView.setTextColor(selectColor);

        // The last tab, the ranking page, gets a drawable background and no shadow line; the other
        // tabs use plain white with the shadow shown.
        if (index == (childCount - 1)) {
            mainView.setBackground(getDrawable(R.drawable.shape_home_ranking_bk));
            shadowLine.setVisibility(View.INVISIBLE);
        }else {
            mainView.setBackgroundColor(Color.WHITE);
            shadowLine.setVisibility(View.VISIBLE);
        }

        mSegmentIndex = index;

        // Each index maps to its page class, so startLoadData runs for whichever page becomes
        // selected, whether by swipe or by tap.
        View scrollView = mListViews.get(index);

        if (index == 0) {
            HomeGamePage gamePage = (HomeGamePage)scrollView;
            gamePage.startLoadData();
        }else if (index == 1) {
            HomeWavePage wavePage = (HomeWavePage)scrollView;
            wavePage.startLoadData();
        }else if (index == 2) {
            HomeRankingPage rankingPage = (HomeRankingPage)scrollView;
            rankingPage.startLoadData();
        }
    }

    /**
     * Reads the tab's label as the first child of the tab's LinearLayout.
     */
    private TextView getTextViewAtIndex(int index) {
        LinearLayout llItem = (LinearLayout)mSegmentBar.getChildAt(index);
        return (TextView)llItem.getChildAt(0);
    }

    @Override
    public void onClick(View view) {
        // Starts at 0, so a view id not matched below selects the first tab.
        int index = 0;
        int viewId = view.getId();
        if (viewId == R.id.segment_item1) {
            index = 0;
        }else if (viewId == R.id.segment_item2) {
            index = 1;
        }else if (viewId == R.id.segment_item3) {
            index = 2;
        }else if (viewId == linkBtn.getId()) {
            showAddDeviceActivity();
            return;
        }else if (viewId == avarter.getId()) {
            showMeActivity();
            return;
        }

        setSelectedIndex(index);
        // Moving the pager also fires onPageSelected when the page actually changes.
        mViewPager.setCurrentItem(index);
    }

    private void showAddDeviceActivity() {
        // When a device is connected, the link button offers to disconnect instead of opening the
        // add-device screen.
        boolean isConnected = checkConnect();
        if (isConnected) {
            showDisconnectAlert();
        }else {
            Intent intent = new Intent(this, AddDeviceActivity.class);
            startActivity(intent);
        }
    }

    private void showMeActivity() {
        Intent intent = new Intent(this, MeActivity.class);
        startActivity(intent);
    }

    /**
     * Cancel does nothing. Confirm tears down the connection through confirmDisconnect.
     */
    private void showDisconnectAlert() {
        AlertDialog customDialog = new AlertDialog(this);
        customDialog.show();
        customDialog.setConfirmText(getString(R.string.ok));
        customDialog.setTitle(getString(R.string.are_you_sure_to_disconnect));
        customDialog.listener = new AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {

            }

            @Override
            public void confirmBtnClicked() {
                confirmDisconnect();
            }
        };
    }

    private void confirmDisconnect() {
        // Order matters: the close command goes out while the link is still up, then the link
        // drops, and only then are the cached and current device info cleared so the icon refresh
        // sees no device.
        BluetoothControl.getInstance().sendCloseDevice();
        BluetoothControl.getInstance().disConnectDevice();
        DeviceManager.getInstance().removeDeviceInfoAtCache(this);
        BluetoothControl.getInstance().setCurrentDeviceInfo(null);
        updateConnectedUI();
    }

    /**
     * Both actions arrive through LocalBroadcastManager, so only broadcasts sent inside this app
     * reach the receiver. It stays registered until onDestroy.
     */
    private void addNotifications() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("kUserUpdateNotification");
        intentFilter.addAction("kAppInOutNotification");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("kUserUpdateNotification")) {
                    updateUserInfo();
                }else if (intent.getAction().equals("kAppInOutNotification")) {
                    // A missing extra reads as false and is treated as coming to the foreground.
                    boolean isEnterBackground = intent.getBooleanExtra("isEnterBackground", false);
                    appEnterBackground(isEnterBackground);
                }
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void removeNotifications() {
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * The avatar is reloaded from the account's head URL, with the default image as the fallback.
     */
    private void updateUserInfo() {
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
        avarter.setImageWithUrl(userInfo.headUrl, R.mipmap.avartar_default);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver added in onCreate, and the game page's own.
        removeNotifications();
        ((HomeGamePage)mListViews.get(0)).removeNotifications();
    }

    /**
     * Bluetooth callback: it sets the connected flag on the device info, refreshes the link icon,
     * and either asks the pages to reload the game list or starts the disconnect warning path.
     */
    @Override
    public void connectedDeviceWithState(boolean isConnected, int state) {
        Log.d("bluetooth", "connectedDeviceWithState:" + isConnected + "status:" + state);
        if (isConnected) {
            // The cached info becomes BluetoothControl's current device, so later checks see the
            // device that just connected.
            BTDeviceInfo localDeviceInfo = DeviceManager.getInstance().getCurrentDeviceInfo(this);
            if (localDeviceInfo != null) {
                localDeviceInfo.isConnected = true;
                BluetoothControl.getInstance().setCurrentDeviceInfo(localDeviceInfo);
            }else {
                Log.d("bluetooth", "deviceInfo:null");
            }

            updateConnectedUI();

            //update game list
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("kUpdateGameListNotification"));
        }else {
            // The connection is checked before the current device's isConnected flag is cleared,
            // so this captures the state as it was when the callback arrived.
            boolean wasConnected = checkConnect();

            BTDeviceInfo deviceInfo = BluetoothControl.getInstance().getCurrentDeviceInfo();
            if (deviceInfo != null) {
                deviceInfo.isConnected = false;
            }
            updateConnectedUI();

            // The warning appears only if a connection was seen just before the drop; a failed
            // attempt with no earlier link shows nothing.
            if (wasConnected) {
                showDisconnectInfo();
            }
        }
    }

    /**
     * Chooses the link icon from checkConnect. While connected it also keeps a single battery
     * listener and reloads the wave page, index 1 in mListViews.
     */
    public void updateConnectedUI() {
        if (checkConnect()) {
            linkBtn.setImageResource(R.mipmap.link);
            // The battery listener is registered once, however often the UI is refreshed.
            BluetoothControl.getInstance().removeBatteryListener(this);
            BluetoothControl.getInstance().addBatteryListener(this);

            if (mListViews != null && mListViews.size() > 0) {
                View wavePage = mListViews.get(1);
                ((HomeWavePage)wavePage).reloadData();
            }
        }else {
            linkBtn.setImageResource(R.mipmap.link_normal);
        }
    }

    @Override
    public void updateSearchDevices(List<BTDeviceInfo> deviceInfo) {

    }

    @Override
    public void updateGranted(boolean isGranted) {

    }

    /**
     * Each ADC reading from the device is forwarded as a local broadcast with the value under
     * "adc", for any screen that listens.
     */
    @Override
    public void updateAdc(int adc) {
        Log.d("adc", "" + adc);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent("kUpdateADCNotification");
        intent.putExtra("adc", adc);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void updateBattery(int battery) {

    }

    /**
     * Driven by the kAppInOutNotification broadcast: going to the background reports exit to the
     * server, and returning reports enter.
     */
    private void appEnterBackground(boolean isEnterBackground) {
        if (isEnterBackground) {
            exitApp();
        }else {
            enterApp();
        }
    }


    /**
     * Created on first use and reused, so every server call from this activity shares one ApiUser.
     */
    private ApiUser getApiUser() {
        if (apiUser == null) {
            apiUser = new ApiUser(this);
        }
        return apiUser;
    }

    /**
     * Reports entry with an empty field map, once from onCreate and again each time the app
     * returns to the foreground; the reply is ignored.
     */
    private void enterApp() {
        HashMap fields = new HashMap();
        getApiUser().enterApp(fields, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
            }
        });
    }

    private void exitApp() {
        HashMap fields = new HashMap();
        getApiUser().exitApp(fields, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
            }
        });
    }

    /**
     * A toy type of 0 or less counts as no toy and sends nothing.
     */
    private void submitToy(int toyType, String toyName) {
        if (toyType > 0) {
            Map fields = new HashMap();
            fields.put("toyType", toyType);
            fields.put("toyName", toyName);
            getApiUser().submitToy(fields, new HttpRequestListener() {
                @Override
                public void responseWithData(ResponseData responseData) {
                    if (responseData == null) {
                        return;
                    }
                    if (responseData.code == ResponseData.successCode) {

                    }
                }
            });
        }
    }

    private void showDisconnectInfo() {
        // The alert is shown on the activity returned by ContextVal.getContext(). Nothing appears
        // when that is null, destroyed or this activity itself.
        Activity context = (Activity)ContextVal.getContext();
        if (context == null || context instanceof MainActivity) {
            return;
        }
        if (context.isDestroyed()) {
            return;
        }
        Log.d("alert", "showDisconnectInfo");

        // A second alert is never stacked, and devices for which isTangDandanDevice returns true
        // get no warning.
        if (isShowDisconnecedAlert || SettingManager.getInstance().isTangDandanDevice(this)) {
            return;
        }

        // raw GATT connection status code
        int status = BluetoothControl.getInstance().getBleConnectStatus();
        // For this status the drop may be temporary, so the user gets a toast and timeReach checks
        // again after 10 seconds. Any other status cancels a pending check and alerts at once.
        if (status == 8) {
            String text = getString(R.string.current_ble_signal_not_good);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            startTimer();
        }else {
            stopTimer();
            didShowDisconnectAlert(context);
        }
    }

    private void didShowDisconnectAlert(Activity context) {
        // The flag is set before the dialog is shown, so a timer firing meanwhile cannot open a
        // second dialog.
        isShowDisconnecedAlert = true;
        AlertDialog customDialog = new AlertDialog(context);
        customDialog.show();
        customDialog.setCancelText("");
        customDialog.setConfirmText(getString(R.string.ok));
        String disconnectText = getString(R.string.device_has_disconnected);
        customDialog.setTitle(disconnectText);
        customDialog.listener = new AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
                isShowDisconnecedAlert = false;
            }

            @Override
            public void confirmBtnClicked() {
                disconnectedConfirmed();
            }
        };
    }

    private void disconnectedConfirmed() {
        isShowDisconnecedAlert = false;

        // Confirming closes every other activity, which brings the user back to this home screen.
        AppManager.getAppManager().finishAllActivityExceptActivity(this);
    }

    /**
     * Builds the update dialog from the server's text. For a forced update, type 2, both buttons
     * end the app.
     */
    private void showUpdateAlert(VersionInfo versionInfo) {
        String message = versionInfo.getUpdateContent();
        UpdateAlertDialog dialog = new UpdateAlertDialog(this);
        dialog.show();
        dialog.setCancelText(getString(R.string.cancel));
        dialog.setTitle(getString(R.string.update_tip));
        dialog.setConfirmText(getString(R.string.goto_update));
        dialog.setMessage(message);

        Activity activity = this;
        dialog.listener = new AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
                if (versionInfo.updateType == 2) { // 2 force update
                    CommonUtil.exitApp(activity);
                }
            }

            @Override
            public void confirmBtnClicked() {
                if (versionInfo.updateType == 2) { // 2 force update
                    // The exit is posted 2000 ms later so the update page opened on the next line
                    // has time to launch first.
                    MainHandler.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtil.exitApp(activity);
                        }
                    }, 2000);
                    AppUpdateUtil.gotoTencentUpdateCheck();
                }else {
                    AppUpdateUtil.gotoTencentUpdateCheck();
                }
            }
        };
    }

    /**
     * The ApiCommon is created lazily and reused. Only a non-null reply with the success code
     * reaches checkUpdateResponse.
     */
    private void checkUpdate() {
        HashMap<String, String> fields = new HashMap<>();
        if (apiCommon == null) {
            apiCommon = new ApiCommon(this);
        }

        apiCommon.getAndroidVersionInfo(fields, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                if (responseData == null) {
                    return;
                }
                if (responseData.code == ResponseData.successCode) {
                    checkUpdateResponse(responseData.data);
                }
            }
        });
    }

    private void checkUpdateResponse(Object data) {
        if (data != null) {
            VersionInfo versionInfo = (VersionInfo)data;
            int versionCode = CommonUtil.getVersionCode(this);
            // Only a strictly newer server version prompts. For example, server 12 and installed
            // 11 with updateType 1 shows the dialog, while equal codes or updateType 0 show
            // nothing.
            if (versionInfo.versionCode > versionCode) {
                int updateType = versionInfo.updateType; //0  no update  1 update  2 force_update
                if (updateType != 0) {
                    showUpdateAlert(versionInfo);
                }
            }
        }
    }

// ------------------------- locaton manager ---------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result for the location request code is passed on to locationManager whatever was
        // granted, and it decides what to do. locationManager already exists because startLocation
        // runs in onCreate.
        if (requestCode == WSLocationManager.PERMISSION_REQ_ID) {
            locationManager.didStartLocation(this);
        }
    }

    /**
     * Each location change is sent to the server through updateLocation.
     */
    private void startLocation() {
        locationManager = new WSLocationManager();
        locationManager.listener = new WSLocationManager.WSLocationManagerListener() {
            @Override
            public void onLocationChange(double lat, double lon, boolean isReal) {
                updateLocation(lat, lon);
            }
        };
        locationManager.startLocation(this);
    }

    private void updateLocation(double lat, double lng) {
        Map fields = new HashMap();
        // Coordinates are sent as strings built by concatenation, so 31.25 becomes "31.25".
        fields.put("latitude", "" + lat);
        fields.put("longitude", "" + lng);

        AccountManager.getInstance().getUserInfo(this);

        getApiUser().update(fields, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                if (responseData == null) {
                    return;
                }
                if (responseData.code == ResponseData.successCode) {
                }
            }
        });
    }

    /**
     * Returns the SHA-1 of the app's first signing certificate as uppercase hex pairs joined by
     * colons, or null if the package or algorithm lookup fails.
     */
    public String sHA1(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] cert = info.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert);
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < publicKey.length; i++) {
                // Masking with 0xFF turns a negative byte into 0 to 255 before the hex conversion.
                // Single digits are zero-padded, so bytes 0x0A and 0xFF give "0A:FF:".
                String appendString = Integer.toHexString(0xFF & publicKey[i])
                        .toUpperCase(Locale.US);
                if (appendString.length() == 1)
                    hexString.append("0");
                hexString.append(appendString);
                hexString.append(":");
            }
            String result = hexString.toString();
            // Drops the trailing colon that the loop leaves after the last pair.
            return result.substring(0, result.length() - 1);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void startTimer() {
        // stopTimer cancels any pending check and sets customTimer to null, so the null check
        // below is always true and each call arms a fresh 10 second (10 * 1000 ms) timer.
        stopTimer();
        if (customTimer == null) {
            customTimer = new CustomTimer(10 * 1000, false);
            customTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    timeReach();
                }
            };
        }

        customTimer.startTimer(true);
    }

    /**
     * Runs when the timer fires. It alerts only if the BLE status is still one of these two codes,
     * and it applies the same foreground-activity checks as showDisconnectInfo.
     */
    private void timeReach() {
        // raw GATT connection status codes
        int status = BluetoothControl.getInstance().getBleConnectStatus();
        if (status == 19 || status == 8) {
            Activity context = (Activity) ContextVal.getContext();
            if (context == null || context instanceof MainActivity) {
                return;
            }
            if (context.isDestroyed()) {
                return;
            }
            Log.d("alert", "showDisconnectInfo");

            // A dialog may already be open from an earlier path, so a second one is avoided.
            if (!isShowDisconnecedAlert) {
                didShowDisconnectAlert(context);
            }
        }
    }

    /**
     * Safe to call repeatedly. Setting customTimer to null is what lets startTimer build a new
     * timer.
     */
    private void stopTimer() {
        if (customTimer != null) {
            customTimer.stopTimer();
            customTimer = null;
        }
    }
}
