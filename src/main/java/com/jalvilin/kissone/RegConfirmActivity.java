/*
 * Finishes a sign-up: the account and password arrive as intent extras from the previous screen,
 * the user adds a display name and can pick an avatar, and the registration request is sent.
 * Tapping the avatar opens a picker for a result, whose returned url is kept in headUrl and sent
 * only once set. A keyboard-height listener slides the scroll view up just enough to uncover the
 * focused name field, and slides it back when the keyboard closes. On a successful response the
 * returned user is stored and the main screen opens in a fresh task.
 */
package com.jalvilin.kissone;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.jalvilin.kissone.apis.ApiCommon;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.customViews.LoginInputView;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.tools.AES256Util;
import com.jalvilin.kissone.tools.Dimen;
import com.jalvilin.kissone.tools.HeightProvider;
import com.jalvilin.kissone.tools.StringRegx;

import java.util.HashMap;
import java.util.Map;

public class RegConfirmActivity extends WSBaseActivity implements View.OnClickListener {
    /**
     * Request code for the avatar picker. onActivityResult matches on it so that only that
     * picker's result updates headUrl.
     */
    static final int kHead_Url_Request_code = 1000;

    private LoginInputView nameInputView;
    private ScrollView scrollView;
    private WSImageView avarter;
    private View enterBtn;
    private View skipTv;
    private ApiCommon apiCommon;
    /**
     * Remote url of the chosen avatar. It stays null until the picker returns RESULT_OK, and while
     * it is null the request carries no headUrl key.
     */
    private String headUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_confirm);

        initViews();

        // Runs after initViews because the keyboard callbacks read scrollView and nameInputView,
        // which are assigned there.
        listenKeyboard();
    }

    private void initViews() {
        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setTitle("");
        naviBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        naviBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                finish();
            }

            @Override
            public void rightButtonClick(View view) {

            }
        };

        scrollView = findViewById(R.id.scroll_view);

        nameInputView = findViewById(R.id.name_input_view);
        nameInputView.setLogo(R.mipmap.account_icon, 15, 18);
        nameInputView.setPlaceHodler(getString(R.string.input_user_name));

        avarter = findViewById(R.id.user_head);
        // An empty url shows the default avatar until the picker returns an image.
        avarter.setImageWithUrl("", R.mipmap.avartar_default);
        avarter.setOnClickListener(this);

        enterBtn = findViewById(R.id.enter_btn);
        enterBtn.setOnClickListener(this);

        skipTv = findViewById(R.id.skipTv);
        skipTv.setOnClickListener(this);
    }

    private void listenKeyboard() {
        HeightProvider heightProvider = new HeightProvider(this).init();
        heightProvider.setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int height) {
                // A positive height means the keyboard is showing; zero or less means it closed.
                if (height > 0) {
                    Log.d("focus", "键盘弹出");
                    keyboardShow(height);
                } else {
                    Log.d("focus", "键盘收起");
                    keyboardHide();
                }
            }
        });
    }

    private void keyboardShow(int keyboardHeigt) {
        LoginInputView focusInvew = getFocusInputView();
        if (focusInvew != null) {
            int[] location = new int[2];
            focusInvew.getLocationInWindow(location);
            int locationX = location[0];
            int inputViewBottom = location[1] + focusInvew.getHeight();
            int keyboardTop = Dimen.screenHeight() - keyboardHeigt;
            // Worked example: the field's top is at 1500 and its height is 120, so its bottom is
            // 1620. With a 2000 screen and a 600 keyboard, keyboardTop is 1400 and overHeight is
            // 220.
            int overHeight = inputViewBottom - keyboardTop;

            // If the field already sits above the keyboard, the view does not move.
            if(overHeight>0){
                float H = (float) (-overHeight);
                final String y = "translationY";
                // The slide always starts from a translation of 0 and ends at -overHeight, over
                // 250 ms.
                ObjectAnimator animator = ObjectAnimator.ofFloat(scrollView, y, 0, H);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(250);
                set.playTogether(animator);
                set.start();
            }
        }
    }

    private void keyboardHide(){
        // Starting from the current translation lets the view return to 0 from whatever offset
        // keyboardShow left.
        float nowDeltaY = scrollView.getTranslationY();
        final String y = "translationY";
        ObjectAnimator animator = ObjectAnimator.ofFloat(scrollView,y,nowDeltaY,0);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(250);
        set.playTogether(animator);
        set.start();

        // Clearing focus makes getFocusInputView return null until the user taps the field again.
        nameInputView.getEditText().clearFocus();
    }

    /**
     * Returns the name field only while its edit text has focus. Otherwise it returns null, and
     * keyboardShow does nothing.
     */
    private LoginInputView getFocusInputView(){
        LoginInputView focusInput = null;
        if(nameInputView.getEditText().hasFocus()){
            focusInput = nameInputView;
        }
        return focusInput;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == avarter.getId()) {
            Intent intent = new Intent(this, UserHeadPickerActivity.class);
            startActivityForResult(intent, kHead_Url_Request_code);
        } else if(v.getId() == enterBtn.getId() || v.getId()==skipTv.getId()){
            enterBtnClick();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == kHead_Url_Request_code && resultCode==RESULT_OK){
            // The local path shows the picked image at once. The url is the value sent with the
            // registration.
            String localPath = data.getStringExtra("image_path");
            headUrl = data.getStringExtra("url");
            avarter.setImageWithUrl(localPath,R.mipmap.avartar_default);
        }
    }

    private void enterBtnClick(){
        String name = nameInputView.getEditText().getText().toString();
        // These extras are put by RegisterActivity.checkCodeResponse, and the password is still
        // plain text at this point.
        String password= getIntent().getStringExtra("password");
        String account = getIntent().getStringExtra("account");
        if(TextUtils.isEmpty(name)){
            name = "";
        }
        // Any account that fails the email check is treated as a phone number.
        boolean accountIsPhone = !StringRegx.checkEmail(account);

        Map<String,Object> options = new HashMap<>();
        String mcryptPsw = AES256Util.encode(password);
        // The loading indicator is shown before the request, and the response callback hides it
        // first on every branch.
        showCircleLoading();
        options.put("password",mcryptPsw);
        if (accountIsPhone) {
            // Only the phone number is AES256Util-encoded. An email is sent as typed.
            options.put("phone", AES256Util.encode(account));
        } else {
            options.put("email", account);
        }
        options.put("userName", name);
        options.put("sex", 2);
        if (headUrl != null) {
            options.put("headUrl", headUrl);
        }
        getApiCommon().registerUser(options, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                hideCircleLoading();
                // A null response is shown as a timeout. A failed response with no message shows
                // nothing.
                if (responseData == null) {
                    showToast(R.string.network_time_out);
                } else if (responseData.code == ResponseData.successCode) {
                    registerUserResponse(responseData.data);
                } else if (responseData.message != null) {
                    showToast(responseData.message);
                }
            }
        });
    }

    private void registerUserResponse(Object data) {
        UserInfo user = (UserInfo) data;
        if (user != null) {
            AccountManager.getInstance().setUser(RegConfirmActivity.this, user);

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // These flags start the main screen in a new task and clear the existing one, so Back
            // does not return to the sign-up screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Creates one ApiCommon on first use and reuses it for later requests.
     */
    private ApiCommon getApiCommon(){
        if(apiCommon==null){
            apiCommon = new ApiCommon(this);
        }
        return apiCommon;
    }
}
