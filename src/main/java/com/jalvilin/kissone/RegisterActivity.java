/*
 * First sign-up step: the user enters a phone number or email, requests a verification code, then
 * enters the code and a password and must tick the agreement box before submitting. The code
 * button routes through getCode to sendCode or sendEmailCode, depending on whether the account
 * matches the email pattern. Submit validates the fields, verifies the code with checkCode or
 * checkEmailCode, and on success hands the account, code and plain password to RegConfirmActivity
 * as extras. Phone numbers are AES256Util-encoded before each request, and emails go as typed.
 * Keyboard handling works as in RegConfirmActivity, but it applies to the code and password
 * fields.
 */
package com.jalvilin.kissone;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.jalvilin.kissone.apis.ApiCommon;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.customViews.LoginCodeInputView;
import com.jalvilin.kissone.customViews.customViews.LoginInputView;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.tools.AES256Util;
import com.jalvilin.kissone.tools.Dimen;
import com.jalvilin.kissone.tools.HeightProvider;
import com.jalvilin.kissone.tools.StringRegx;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends WSBaseActivity
        implements View.OnClickListener, LoginCodeInputView.LoginCodeInputViewListener {
    private LoginCodeInputView accountInputView;
    private LoginInputView codeInputView;
    private LoginInputView pswInputView1;
    private ScrollView scrollView;
    private View submitBtn;
    private View checkBtn;
    private View termBtn;
    private View privacyBtn;
    private ImageView checkIV;
    /**
     * Agreement flag. It starts false, so submit is blocked until the user taps the check button.
     */
    private boolean isChecked;
    private ApiCommon apiCommon;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initViews();

        listenKeyboard();
    }

    private void initViews() {
        // With ADJUST_NOTHING the window neither resizes nor pans for the keyboard. The manual
        // translation in keyboardShow is therefore what keeps the focused field visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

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

        accountInputView = findViewById(R.id.account_input_view);
        accountInputView.setLogo(R.mipmap.account_icon, 15, 18);
        accountInputView.setPlaceHodler(getString(R.string.input_phone_num));
        // Uses a text input type with the email variation, so the one field accepts either an
        // email or a phone number; getCode and checkCode tell the two apart.
        accountInputView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Routes the view's code button taps to codeButtonClicked.
        accountInputView.listener = this;

        codeInputView = findViewById(R.id.code_input_view);
        codeInputView.setLogo(R.mipmap.msg_icon, 16, 13);
        codeInputView.setPlaceHodler(getString(R.string.input_auth_code));
        // The phone input class gives a dial-pad style keyboard for entering the code.
        codeInputView.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);

        pswInputView1 = findViewById(R.id.psw_input_view1);
        pswInputView1.setLogo(R.mipmap.psw_icon, 15, 18);
        pswInputView1.setPlaceHodler(getString(R.string.input_psw));
        pswInputView1.getEditText().setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

        submitBtn =findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(this);

        checkBtn = findViewById(R.id.check_btn);
        checkBtn.setOnClickListener(this);

        termBtn = findViewById(R.id.term_btn);
        termBtn.setOnClickListener(this);

        privacyBtn = findViewById(R.id.privacy_btn);
        privacyBtn.setOnClickListener(this);

        checkIV = findViewById(R.id.check_iv);
    }

    private void listenKeyboard() {
        HeightProvider heightProvider = new HeightProvider(this).init();
        heightProvider.setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int height) {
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
            // Same arithmetic as RegConfirmActivity. A field bottom of 1100 on an 1800 screen with
            // an 800 keyboard gives keyboardTop 1000, so the view shifts up 100.
            int overHeight = inputViewBottom - keyboardTop;

            if(overHeight>0){
                float H = (float) (-overHeight);
                final String y = "translationY";
                ObjectAnimator animator = ObjectAnimator.ofFloat(scrollView, y, 0, H);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(250);
                set.playTogether(animator);
                set.start();
            }
        }
    }

    private void keyboardHide(){
        float nowDeltaY = scrollView.getTranslationY();
        final String y = "translationY";
        ObjectAnimator animator = ObjectAnimator.ofFloat(scrollView,y,nowDeltaY,0);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(250);
        set.playTogether(animator);
        set.start();

        // Focus is cleared on all three fields, so the next keyboard show reacts only to a field
        // the user taps again.
        accountInputView.getEditText().clearFocus();
        codeInputView.getEditText().clearFocus();
        pswInputView1.getEditText().clearFocus();
    }

    /**
     * Keeps the isChecked flag and the checkbox image in step. Every toggle goes through here.
     */
    private void setCheckState(boolean checked){
        isChecked = checked;
        if(isChecked){
            checkIV.setImageResource(R.mipmap.hd_checked);
        } else {
            checkIV.setImageResource(R.mipmap.hd_unchecked);
        }
    }

    @Override
    public void onClick(View v) {
        if (submitBtn.getId() == v.getId()) {
            submitBtnClicked();
        } else if(checkBtn.getId() == v.getId()){
            setCheckState(!isChecked);
        } else if(termBtn.getId() == v.getId()){
            // Both the terms and privacy buttons open WebViewActivity, passing the page address in
            // the "webUrl" extra.
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("webUrl", "http://203.0.113.10/kistoy-api/common/agreement/index.html");
            startActivity(intent);
        } else if(privacyBtn.getId()==v.getId()){
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("webUrl","http://203.0.113.10/kistoy-api/common/privacy/index.html");
            startActivity(intent);
        }
    }

    private void submitBtnClicked(){
        // Without agreement, submit only shows a toast and sends no request.
        if(isChecked==false){
            Toast.makeText(this,"请先阅读并同意《用户协议》和《隐私政策》",Toast.LENGTH_SHORT).show();
            return;
        }
        checkCode();
    }

    /**
     * The account field is not checked here, so focusing it never shifts the view. When both could
     * match, the code field is checked before the password field.
     */
    private LoginInputView getFocusInputView(){
        LoginInputView focusInput = null;
        if(codeInputView.getEditText().hasFocus()){
            focusInput = codeInputView;
        } else if(pswInputView1.getEditText().hasFocus()){
            focusInput = pswInputView1;
        }
        return focusInput;
    }

    @Override
    public void codeButtonClicked() {
        getCode();
    }

    private ApiCommon getApiCommon(){
        if(apiCommon == null) {
            apiCommon = new ApiCommon(this);
        }
        return apiCommon;
    }

    private void checkCode(){
        String account = accountInputView.getEditText().getText().toString();
        String code = codeInputView.getEditText().getText().toString();
        String psw1 = pswInputView1.getEditText().getText().toString();
        // Checks run in order, and the first failure shows a toast and stops. For an empty field,
        // the toast shows that field's placeholder text.
        if(TextUtils.isEmpty(account)){
            Toast.makeText(this,accountInputView.getPlaceHolder(), Toast.LENGTH_LONG).show();
        } else if(!StringRegx.checkPhone(account) && !StringRegx.checkEmail(account)){
            Toast.makeText(this,getString(R.string.phone_format_wrong),Toast.LENGTH_LONG).show();
        } else if(TextUtils.isEmpty(code)){
            Toast.makeText(this,codeInputView.getPlaceHolder(),Toast.LENGTH_LONG).show();
        } else if(!StringRegx.isPassword(psw1)){
            Toast.makeText(this,getString(R.string.psw_format_wrong),Toast.LENGTH_LONG).show();
        } else if(StringRegx.checkEmail(account)){
            checkEmailCode(account,code);
        } else {
            // Phone numbers are encoded before the code check. The same encoding is used when the
            // code is requested in getPhoneCode.
            String encryptedAccount = AES256Util.encode(account);
            checkPhoneCode(encryptedAccount, code);
        }
    }

    private void checkPhoneCode(String phone, String code){
        showCircleLoading();

        Map<String, Object> options = new HashMap<>();
        options.put("phone", phone);
        options.put("code", code);
        // Type 1 is sent in both the code request and the code check for a phone.
        options.put("type", 1);

        getApiCommon().checkCode(options, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                hideCircleLoading();
                if(responseData == null){
                    showToast(R.string.network_time_out);
                } else if(responseData.code == ResponseData.successCode){
                    // The phone and email routes both end in checkCodeResponse, so the next screen
                    // is the same either way.
                    checkCodeResponse();
                } else if(responseData.message != null){
                    showToast(responseData.message);
                }
            }
        });
    }

    private void checkEmailCode(String email, String code){
        showCircleLoading();

        Map<String, Object> options = new HashMap<>();
        options.put("email", email);
        options.put("code", code);
        options.put("type", 1);

        getApiCommon().checkEmailCode(options, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                hideCircleLoading();
                if(responseData == null){
                    showToast(R.string.network_time_out);
                } else if(responseData.code == ResponseData.successCode){
                    checkCodeResponse();
                } else if(responseData.message != null){
                    showToast(responseData.message);
                }
            }
        });
    }

    /**
     * Rereads the fields at response time rather than using the values validated earlier.
     * RegConfirmActivity later encodes the password and, for phones, the account.
     */
    private void checkCodeResponse(){
        String account = accountInputView.getEditText().getText().toString();
        String code = codeInputView.getEditText().getText().toString();
        String psw1 = pswInputView1.getEditText().getText().toString();

        Intent intent = new Intent(this, RegConfirmActivity.class);
        intent.putExtra("account", account);
        intent.putExtra("code", code);
        intent.putExtra("password", psw1);
        startActivity(intent);
    }

    /**
     * Validates the account the same way checkCode does. It does not need the code, password or
     * agreement box, so a code can be requested before they are filled in.
     */
    private void getCode() {
        String account = accountInputView.getEditText().getText().toString();
        if(TextUtils.isEmpty(account)){
            Toast.makeText(this,accountInputView.getPlaceHolder(),Toast.LENGTH_LONG).show();
        } else if(!StringRegx.checkPhone(account) && !StringRegx.checkEmail(account)){
            Toast.makeText(this,getString(R.string.phone_format_wrong),Toast.LENGTH_LONG).show();
        } else if(StringRegx.checkEmail(account)){
            getEmailCode(account);
        } else {
            getPhoneCode(account);
        }
    }

    private void getPhoneCode(String account) {
        showCircleLoading();

        // Encodes the phone number in the same way checkCode does, so the request and the check
        // send the same value.
        String encryptedAccount = AES256Util.encode(account);

        Map<String, Object> options = new HashMap<>();
        options.put("phone", encryptedAccount);
        options.put("type", 1);

        getApiCommon().sendCode(options, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                hideCircleLoading();
                if(responseData == null){
                    showToast(R.string.network_time_out);
                } else if(responseData.code == ResponseData.successCode){
                    sendCodeResponse(responseData.data);
                } else if(responseData.message != null){
                    showToast(responseData.message);
                }
            }
        });
    }

    private void getEmailCode(String email){
        showCircleLoading();

        Map<String, Object> options = new HashMap<>();
        options.put("email", email);
        options.put("type", "1");

        getApiCommon().sendEmailCode(options, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                hideCircleLoading();
                if(responseData == null){
                    showToast(R.string.network_time_out);
                } else if(responseData.code == ResponseData.successCode){
                    sendCodeResponse(responseData.data);
                } else if(responseData.message != null){
                    showToast(responseData.message);
                }
            }
        });
    }

    /**
     * The response data is unused. Success shows a confirmation toast and notifies the account
     * view through didGetCode.
     */
    private void sendCodeResponse(Object data){
        showToast(R.string.send_code_success);
        accountInputView.didGetCode();
    }
}
