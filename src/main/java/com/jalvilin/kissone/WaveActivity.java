/*
 * Screen that drives a connected Bluetooth device from two sliders and a four-item bottom menu,
 * and shares a remote-control link. A repeating CustomTimer calls timeReach on each tick, which
 * compares the slider intensities with the last values sent and sends only the differences through
 * BluetoothControl, choosing a send routine by device type. The menu switches between slider
 * control (index 0) and a fixed full-power mode (index 3), or opens the wave-creation and
 * saved-wave screens. Sharing runs in order: fetch the yunxin account, store it, show the share
 * panel, then open the receiver web page and send a link through WeChat or the system chooser.
 */
package com.jalvilin.kissone;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.jalvilin.kissone.apis.ApiBase;
import com.jalvilin.kissone.apis.ApiUser;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.blueUtils.BTDeviceInfo;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.blueUtils.OnBTBatteryListener;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.customViews.SharePannelView;
import com.jalvilin.kissone.customViews.customViews.WaveSliderView;
import com.jalvilin.kissone.customViews.customViews.actionsheet.ActionSheetItem;
import com.jalvilin.kissone.customViews.customViews.actionsheet.CustomActionSheet;
import com.jalvilin.kissone.customViews.dialogs.NameInputDialog;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.enums.MadaType;
import com.jalvilin.kissone.interfaces.CellSelectedListener;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.managers.MadaManager;
import com.jalvilin.kissone.tools.CustomTimer;
import com.jalvilin.kissone.tools.Dimen;
import com.jalvilin.kissone.tools.MainHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Also listens for slider changes, share-panel choices and Bluetooth device updates, which refresh
 * the heat button in the navigation bar.
 */
public class WaveActivity extends WSBaseActivity implements View.OnClickListener, WaveSliderView.WaveSliderViewListner, SharePannelView.SharePannelViewListener, OnBTBatteryListener {
    static final int kShare_Code = 1000;
    private CustomNavigationBar navigationBar;
    private WaveSliderView sliderView1, sliderView2;
    private LinearLayout menuView;
    /**
     * Index of the highlighted menu item; -1 until setSelectedAtIndex first runs, and the timer's
     * send routines act only when it is 0 or 3.
     */
    private int menuIndex = -1;
    /**
     * Latest slider values as whole percentages, written by updateProgress and read on each timer
     * tick.
     */
    private int intensity1, intensity2;
    private CustomTimer mCustomTimer;
    private View shareBtn;
    public static WaveActivity waveActivity;
    /**
     * Last values sent to the device; comparing them with intensity1/intensity2 keeps a command
     * from being repeated on every tick, and -1 forces a resend.
     */
    private int sendIntensity1, sendIntensity2;
    /**
     * Set when the share web page is opened, so the next onResume waits before restarting output.
     */
    private boolean isShowShare;
    private ApiUser apiUser;
    /**
     * Step offset for the channel 2 ramp in sendControlXiAndChouCha; reset to 0 whenever menu item
     * 0 or 3 is chosen.
     */
    private int retryCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wave);
        setAndroidNativeLightStatusBar(false);
        initViews();
        waveActivity = this;
        BluetoothControl.getInstance().addBatteryListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When coming back from the receiver web page, output restarts after a 1000 ms delay;
        // otherwise it restarts at once.
        if (isShowShare) {
            isShowShare = false;
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            }, 1000);
        } else {
            start();
        }
    }

    /**
     * Resets the sent values to -1 so the first tick sees a mismatch and sends the current slider
     * or full-power values again, then restarts the timer.
     */
    private void start() {
        sendIntensity1 = -1;
        sendIntensity2 = -1;
        startTimer();
    }

    private void initViews() {
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle("");
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        navigationBar.setLeftImageResId(R.mipmap.navi_back2);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View v) {
                finish();
            }

            @Override
            public void rightButtonClick(View v) {
                rightBarButtonClicked();
            }
        };
        // Each menu child gets its position as a string tag, which onClick parses back to pick the
        // action.
        menuView = findViewById(R.id.menu_view);
        int count = menuView.getChildCount();
        for (int i = 0; i < count; i++) {
            LinearLayout view = (LinearLayout) menuView.getChildAt(i);
            view.setTag("" + i);
            view.setOnClickListener(this);
        }
        // Selects the slider-control item before the sliders are set up, so the first timer tick
        // already has a valid menu index.
        setSelectedAtIndex(0);
        sliderView1 = findViewById(R.id.slider_view1);
        sliderView2 = findViewById(R.id.slider_view2);
        String title1 = MadaManager.getMada1Title();
        String title2 = MadaManager.getMada2Title();

        int width = Dimen.dpToPixel(41);
        int height = Dimen.dpToPixel(42);
        // Both sliders report back through updateProgress via the listner fields set below.
        sliderView1.setSlider(R.mipmap.wave_flow, width, height ,title1, "#ff6e98");
        width = Dimen.dpToPixel(45);
        height = Dimen.dpToPixel(40);
        sliderView2.setSlider(R.mipmap.wave_aixin, width, height ,title2, "#6ea2f6");
        sliderView1.listner = this;
        sliderView2.listner = this;

        shareBtn = findViewById(R.id.share_btn);
        shareBtn.setOnClickListener(this);
        setupSliders();
        startTimer();
        setupHotBarButton();

    }

    /**
     * Shows the heat icon only for hot devices: hot_open when hotLevel is 1 and hot_close for any
     * other level. With no device info or a non-hot device the right button is left unchanged.
     */
    private void setupHotBarButton() {
        BTDeviceInfo info = BluetoothControl.getInstance().getCurrentDeviceInfo();
        if (info != null) {
            int barBtnWidth = Dimen.dpToPixel(24);
            if(info.isHotDevice) {
                if(info.hotLevel == 1) {
                    navigationBar.setRightImageResId(R.mipmap.hot_open, barBtnWidth, barBtnWidth);
                }else {
                    navigationBar.setRightImageResId(R.mipmap.hot_close, barBtnWidth, barBtnWidth);
                }
            }
        }
    }

    /**
     * A device reporting one channel hides the second slider with GONE, so it takes no space;
     * otherwise both are shown.
     */
    private void setupSliders() {
        if (BluetoothControl.MADA_COUNT() == 1) {
            sliderView1.setVisibility(View.VISIBLE);
            sliderView2.setVisibility(View.GONE);
        } else {
            sliderView1.setVisibility(View.VISIBLE);
            sliderView2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both sliders with INVISIBLE, keeping their layout space, while the full-power menu
     * item is active.
     */
    private void upSetupSliders() {
        sliderView1.setVisibility(View.INVISIBLE);
        sliderView2.setVisibility(View.INVISIBLE);
    }

    /**
     * Restores the normal icon and white text of the item at menuIndex; does nothing before the
     * first selection.
     */
    private void resetCurrentMenuItem() {
        if (menuIndex != -1) {
            int count = menuView.getChildCount();
            for (int i = 0; i < count; i++) {
                LinearLayout view = (LinearLayout) menuView.getChildAt(i);
                if (i == menuIndex) {
                    ImageView imageView = (ImageView) view.getChildAt(0);
                    TextView textView = (TextView) view.getChildAt(1);
                    int tmpImageId = 0;
                    if(i == 0) {
                        tmpImageId = R.mipmap.hand_normal;
                    }else if(i == 1) {
                        tmpImageId = R.mipmap.menu_icon2;
                    }else if(i == 2) {
                        tmpImageId = R.mipmap.menu_icon3;
                    }else if(i == 3) {
                        tmpImageId = R.mipmap.menu_icon4;
                    }
                    imageView.setImageResource(tmpImageId);
                    textView.setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Clears the old highlight first, then gives the item at index its highlighted icon and pink
     * text and records it in menuIndex. Only indexes 0 to 3 have icons; any other value leaves
     * tmpImageId at 0.
     */
    private void setSelectedAtIndex(int index) {
        resetCurrentMenuItem();
        LinearLayout view = (LinearLayout) menuView.getChildAt(index);
        ImageView imageView = (ImageView) view.getChildAt(0);
        TextView textView = (TextView) view.getChildAt(1);
        int tmpImageId = 0;
        if(index == 0) {
            tmpImageId = R.mipmap.hand_sel;
        }else if(index == 1) {
            tmpImageId = R.mipmap.menu_icon2_h;
        }else if(index == 2) {
            tmpImageId = R.mipmap.menu_icon3_h;
        }else if(index == 3) {
            tmpImageId = R.mipmap.menu_icon4_h;
        }
        imageView.setImageResource(tmpImageId);
        textView.setTextColor(Color.parseColor("#ff6e98"));

        menuIndex = index;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == shareBtn.getId()) {
            shareButtonClick();
        } else {
            // Items 1 and 2 open other screens without changing menuIndex, so the current output
            // mode keeps running until CreateWaveActivity's path stops it.
            int index = Integer.parseInt((String) v.getTag());
            if (index == 0) {
                retryCount = 0;
                setSelectedAtIndex(index);
                setupSliders();
            } else if (index == 1) {
                showInputDialog();
            } else if (index == 2) {
                showMyWaveActivity();
            } else if (index == 3) {
                retryCount = 0;
                setSelectedAtIndex(index);
                upSetupSliders();
            }
        }
    }

    @Override
    public void updateProgress(WaveSliderView sliderView, float progress) {
        if (sliderView == sliderView1) {
            intensity1 = (int) (progress * 100);
        } else if (sliderView == sliderView2) {
            intensity2 = (int) (progress * 100);
        }
    }

    private void showMyWaveActivity() {
        Intent intent = new Intent(this, MyWaveActivity.class);
        startActivity(intent);
    }

    /**
     * Stops the timer and closes the device before opening the editor, so this screen's output
     * does not keep running underneath it.
     */
    private void showCreateActivity(String name) {
        stopVibrate();
        Intent intent = new Intent(this, CreateWaveActivity.class);
        intent.putExtra("name", name);
        startActivity(intent);
    }

    private void showInputDialog() {
        NameInputDialog inputDialog = new NameInputDialog(this, R.style.InputTheme);
        inputDialog.show();
        inputDialog.setTitle(getString(R.string.create_wave));
        inputDialog.listener = new NameInputDialog.NameInputDialogListener() {
            @Override
            public void confirmBtnClicked(String name) {
                confirmName(name);
            }

            @Override
            public void cancelBtnClicked() {

            }
        };
    }

    private void confirmName(String name) {
        showCreateActivity(name);
    }

    private void stopVibrate() {
        stopTimer();
        BluetoothControl.getInstance().sendCloseDevice();
    }


    /**
     * Always discards any running timer and builds a new one, so repeated calls never leave two
     * timers ticking.
     */
    private void startTimer() {
        stopTimer();
        if (mCustomTimer == null) {
            mCustomTimer = new CustomTimer(100, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    // stopTimer nulls mCustomTimer, so a tick still arriving from an old timer
                    // fails this check and is ignored.
                    if (mCustomTimer == timer) {
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
    }

    /**
     * The device type read from BluetoothControl picks the send routine: a combined command for
     * the XiAndShake type, separate channel commands otherwise.
     */
    private void timeReach() {
        if (BluetoothControl.MADA_TYPE() == MadaType.MadaType_XiAndShake.getCode()) {
            sendControlXiAndShake();
        } else {
            sendControlXiAndChouCha();
        }
    }

    /**
     * Sends at most one command per tick, and channel 1 takes priority: channel 2 is only updated
     * on a tick where channel 1 already matches. In full-power mode both channels are set to 100
     * once, and nothing more is sent until the sent values change again.
     */
    private void sendControlXiAndChouCha() {
        if (menuIndex == 0) {
            if (intensity1 != sendIntensity1) {
                sendIntensity1 = intensity1;
                BluetoothControl.getInstance().sendControl1(sendIntensity1);
            } else if (intensity2 != sendIntensity2) {
                sendIntensity2 = intensity2;
                // Channel 2 ramps toward the slider value instead of jumping. For example, with
                // intensity2 = 50 and retryCount = 0 it sends 48, then 49, then 50, after which
                // the values match and sending stops. Once retryCount is 2 or more, the min() caps
                // the value at intensity2; the max() keeps it from going below 0.
                sendIntensity2 = sendIntensity2 - 2 + retryCount;
                sendIntensity2 = Math.max(0, Math.min(intensity2, sendIntensity2));
                retryCount++;
                BluetoothControl.getInstance().sendControl2(sendIntensity2);
            }
        } else if (menuIndex == 3) {
            if (sendIntensity1 != 100 || sendIntensity2 != 100) {
                sendIntensity1 = 100;
                sendIntensity2 = 100;
                BluetoothControl.getInstance().sendControlBoth(sendIntensity1, sendIntensity2);
            }
        }
    }

    /**
     * Sends both channels together whenever either slider value differs from what was last sent;
     * full-power mode works as in sendControlXiAndChouCha.
     */
    private void sendControlXiAndShake() {
        if (menuIndex == 0) {
            if (intensity1 != sendIntensity1 || intensity2 != sendIntensity2) {
                sendIntensity1 = intensity1;
                sendIntensity2 = intensity2;
                BluetoothControl.getInstance().sendControlBoth(sendIntensity1, sendIntensity2);
            }
        } else if (menuIndex == 3) {
            if (sendIntensity1 != 100 || sendIntensity2 != 100) {
                sendIntensity1 = 100;
                sendIntensity2 = 100;
                BluetoothControl.getInstance().sendControlBoth(sendIntensity1, sendIntensity2);
            }
        }
    }

    /**
     * Nulling the field both stops the callbacks (see the check in startTimer) and makes the next
     * startTimer build a fresh timer.
     */
    private void stopTimer() {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
            mCustomTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops output and closes the device, then drops the battery listener added in onCreate.
        stopVibrate();
        BluetoothControl.getInstance().removeBatteryListener(this);
    }

    private void shareButtonClick() {
        getYunxin();
    }

    /**
     * Marks that a share is in progress so onResume delays the restart, and stops output while the
     * receiver page is shown.
     */
    private void showShareWebView() {
        isShowShare = true;
        stopTimer();
        stopVibrate();
        Intent intent = new Intent(this, ReceiverWebActivity.class);
        intent.putExtra("webUrl", ApiBase.rewriteUrl("http://control-h5.example/receiver/index.html"));
        startActivity(intent);
    }

    private void showShareChooser() {
        delayShowShareChooser();
    }

    private void delayShowShareChooser() {
        SharePannelView pannelView = new SharePannelView(this);
        pannelView.listener = this;
        pannelView.show();
    }

    /**
     * Opens the receiver page first, then builds the sender link from the stored yunxin account,
     * the device's channel count and type, and the current time in milliseconds. Without device
     * info it returns after opening the page and shares nothing. Index 0 sends to WeChat; any
     * other index uses the system chooser.
     */
    private void didChooseShareType(int index) {
        showShareWebView();
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
        BTDeviceInfo info = BluetoothControl.getInstance().getCurrentDeviceInfo();
        if (info == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        long timeStamp = calendar.getTimeInMillis();
        String shareUrl = String.format("%s?account=%s&madaCount=%d&madaType=%d&timeStamp=%d","https://app.example/web/sender/index.html",
                userInfo.yunxinUserId, info.madaCount, info.madaType, timeStamp);
        if (index == 0) {
            shareToWX(shareUrl);
        } else {
            shareToOther(shareUrl);
        }
    }

    /**
     * Creates the ApiUser on first use and reuses it afterwards.
     */
    public ApiUser getApiUser() {
        if (apiUser == null) {
            apiUser = new ApiUser(this);
        }
        return apiUser;
    }

    private void getYunxin() {
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
        showLoading(getString(R.string.waitting));
        // A null response is treated as a network timeout; a non-success code shows the server
        // message only when one is present.
        getApiUser().getYunxin(userInfo.userId, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                hideLoading();
                if (responseData == null) {
                    showToast(R.string.network_time_out);
                } else {
                    if (responseData.code == ResponseData.successCode) {
                        getYunxinResponse(responseData.data);
                    } else {
                        if (responseData.message != null) {
                            showToast(responseData.message);
                        }
                    }
                }
            }
        });
    }

    /**
     * Copies the returned yunxin id and token into the stored user and saves it before offering
     * share targets, because didChooseShareType reads yunxinUserId from the stored user. A null
     * result shows nothing.
     */
    private void getYunxinResponse(Object object) {
        UserInfo responseInfo = (UserInfo) object;
        if (responseInfo != null) {
            UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
            userInfo.yunxinUserId = responseInfo.yunxinUserId;
            userInfo.yunxinToken = responseInfo.yunxinToken;
            AccountManager.getInstance().updateUser(this, userInfo);
            showShareChooser();
        }
    }

    private void shareToWX(String webUrl) {
        String title = getString(R.string.remote_control);
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = webUrl;
        WXMediaMessage message = new WXMediaMessage(webpageObject);
        message.title = title;
        message.description = getString(R.string.remote_control);
        message.setThumbImage(BitmapFactory.decodeResource(getResources(), R.mipmap.share_card_icon));

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis()); //转换String用于唯一标识
        req.message = message;
        // WXSceneSession sends the link card to a WeChat chat session.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        api.registerApp("YOUR_WX_APP_ID");
        api.sendReq(req);
    }

    /**
     * Shares the link as plain text through the system app chooser.
     */
    private void shareToOther(String webUrl) {
        String title = getString(R.string.remote_control);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, webUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, title));
    }

    @Override
    public void didSelectedAtButtonIndex(int index) {
        didChooseShareType(index);
    }

    @Override
    public void updateDeviceInfo(BTDeviceInfo info) {
        OnBTBatteryListener.super.updateDeviceInfo(info);
        setupHotBarButton();
    }

    private void rightBarButtonClicked() {
        showHotActionSheet();
    }

    /**
     * Three entries in a fixed order, open heat, close heat, cancel, whose positions
     * selectHotActionSheetAtIndex relies on.
     */
    private List<ActionSheetItem> getActionSheetItems() {
        List<ActionSheetItem> list = new ArrayList<>();
        ActionSheetItem item1 = new ActionSheetItem();
        item1.title = getString(R.string.open_hot);
        item1.textColorId = getColor(R.color.common_dark_color);
        item1.canSelected = true;
        list.add(item1);
        ActionSheetItem item2 = new ActionSheetItem();
        item2.title = getString(R.string.close_hot);
        item2.textColorId = getColor(R.color.common_dark_color);
        item2.canSelected = true;
        list.add(item2);
        ActionSheetItem item3 = new ActionSheetItem();
        item3.title = getString(R.string.cancel);
        item3.textColorId = getColor(R.color.common_dark_color);
        item3.canSelected = true;
        list.add(item3);
        return list;
    }

    public void showHotActionSheet() {
        List<ActionSheetItem> itemList = getActionSheetItems();
        CustomActionSheet actionSheet = new CustomActionSheet(this);
        actionSheet.showWithItems(itemList);
        actionSheet.listener = new CellSelectedListener() {
            @Override
            public void didSelectedAtIndex(int index) {
                selectHotActionSheetAtIndex(index);
            }
        };
    }

    /**
     * Sends a heat command only when it changes the state: open only from level 0, close only from
     * level 1. The cached hotLevel is updated at once so the icon changes without waiting for the
     * device. Index 2, cancel, does nothing.
     */
    private void selectHotActionSheetAtIndex(int index) {
        BTDeviceInfo info = BluetoothControl.getInstance().getCurrentDeviceInfo();
        if (info != null) {
            int currentHotLeve = info.hotLevel;
            if (index == 0) {
                if (currentHotLeve == 0) {
                    BluetoothControl.getInstance().sendHotLevel(1);
                    info.hotLevel = 1;
                    setupHotBarButton();
                }
            } else if (index == 1) {
                if (currentHotLeve == 1) {
                    BluetoothControl.getInstance().sendHotLevel(0);
                    info.hotLevel = 0;
                    setupHotBarButton();
                }
            }
        }
    }

    @Override
    public void updateBattery(int battery) {

    }

    @Override
    public void updateAdc(int adc) {

    }
}
