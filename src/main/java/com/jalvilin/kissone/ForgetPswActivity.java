/*
 * Screen for resetting a password: the user enters a phone number or email, requests a
 * verification code, then submits that code with a new password typed twice. The submit button's
 * onClick and the account field's code-button callback lead into submitBtnClicked and getCode,
 * which validate the fields, build a parameter map and send it through one lazily created
 * ApiCommon. Each response callback hides the loading indicator, reports a timeout or the server
 * message, and continues only on the success code. Separately, a keyboard-height listener slides
 * the scroll view up when the keyboard would cover the focused field and back down when it closes;
 * isShowKeyboard keeps the two in step.
 */
package com.jalvilin.kissone;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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
import com.jalvilin.kissone.tools.MainHandler;
import com.jalvilin.kissone.tools.StringRegx;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements LoginCodeInputViewListener so that the code button inside the account field calls
 * back into codeButtonClicked.
 */
public class ForgetPswActivity extends WSBaseActivity implements View.OnClickListener,
        LoginCodeInputView.LoginCodeInputViewListener {

    private ScrollView scrollView;
    private LoginCodeInputView accountInputView;
    private LoginInputView codeInputView;
    private LoginInputView pswInputView1;
    private LoginInputView pswInputView2;
    private View submitBtn;

    private ApiCommon apiCommon;

    /**
     * Set on the first positive keyboard height and cleared on hide. Repeated height callbacks
     * while the keyboard stays open therefore start only one slide, and keyboardHide does nothing
     * unless a show came first.
     */
    private boolean isShowKeyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forget_psw);

        // Views must be bound before listenKeyboard runs, because its callbacks read scrollView
        // and the input fields.
        initViews();
        listenKeyboard();
    }

    private void initViews() {
        // ADJUST_NOTHING stops the window from resizing or panning for the keyboard, so
        // keyboardShow and keyboardHide move the scroll view themselves.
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
        // The account field accepts either a phone number or an email, so it uses the email text
        // variation rather than a phone input type.
        accountInputView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        accountInputView.listener = this;

        codeInputView = findViewById(R.id.code_input_view);
        codeInputView.setLogo(R.mipmap.msg_icon, 16, 13);
        codeInputView.setPlaceHodler(getString(R.string.input_auth_code));
        codeInputView.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);

        pswInputView1 = findViewById(R.id.psw_input_view1);
        pswInputView1.setLogo(R.mipmap.psw_icon, 15, 18);
        pswInputView1.setPlaceHodler(getString(R.string.input_psw));
        pswInputView1.getEditText().setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);

        pswInputView2 = findViewById(R.id.psw_input_view2);
        pswInputView2.setLogo(R.mipmap.psw_icon, 15, 18);
        pswInputView2.setPlaceHodler(getString(R.string.confirm_psw));
        pswInputView2.getEditText().setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);

        submitBtn = findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(this);
    }

    private void listenKeyboard() {
        // A positive height means the keyboard is showing; zero or less means it has closed.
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

    /**
     * Slides the scroll view up by however far the focused field's bottom edge reaches below the
     * top of the keyboard. For example, with screen height 2000, keyboard height 800 and a field
     * whose bottom sits at 1350, moveOffset is 1350 - (2000 - 800) = 150, so the view animates to
     * translationY -150 over 250 ms. A field already above the keyboard gives an offset of zero or
     * less, and nothing moves.
     */
    private void keyboardShow(int height) {
        if (!isShowKeyboard) {
            isShowKeyboard = true;

            // getFocusInputView covers only the code and password fields, so focus on the account
            // field yields null and the view stays put.
            LoginInputView inputView = getFocusInputView();
            if (inputView != null) {
                int[] location = new int[2];
                inputView.getLocationInWindow(location);

                int x = location[0];
                int y = location[1];
                int btnBottom = y + inputView.getHeight();
                int moveOffset = btnBottom - (Dimen.screenHeight() - height);
                if (moveOffset > 0) {
                    ObjectAnimator kbTranslationY = ObjectAnimator.ofFloat(scrollView, "translationY",
                            0, -moveOffset);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.setDuration(250);
                    animatorSet.playTogether(kbTranslationY);
                    animatorSet.start();
                }
            }
        }
    }

    private void keyboardHide() {
        if (isShowKeyboard) {
            isShowKeyboard = false;

            // Animating from the current translation rather than a fixed offset also works when no
            // slide happened (translation 0) or when the upward animation was cut short.
            float translationY = scrollView.getTranslationY();
            ObjectAnimator kbTranslationY = ObjectAnimator.ofFloat(scrollView, "translationY",
                    translationY, 0);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(250);
            animatorSet.playTogether(kbTranslationY);
            animatorSet.start();

            // Focus is cleared from all four fields once the keyboard closes, so getFocusInputView
            // finds no stale focus on the next show.
            accountInputView.getEditText().clearFocus();
            codeInputView.getEditText().clearFocus();
            pswInputView1.getEditText().clearFocus();
            pswInputView2.getEditText().clearFocus();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the submit button registers this listener, so the id check is the only branch.
        if (submitBtn.getId() == v.getId()) {
            submitBtnClicked();
        }
    }

    /**
     * Checks run in order and stop at the first failure with a toast: non-empty account, phone or
     * email format, non-empty code, each password passing StringRegx.isPassword, then both
     * passwords equal. For an empty account or code, the field's placeholder text serves as the
     * message.
     */
    private void submitBtnClicked() {
        String account = accountInputView.getEditText().getText().toString();
        String code = codeInputView.getEditText().getText().toString();
        String psw1 = pswInputView1.getEditText().getText().toString();
        String psw2 = pswInputView2.getEditText().getText().toString();

        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, accountInputView.getPlaceHolder(), Toast.LENGTH_LONG).show();
            return;
        }
        boolean isAccountPhone = StringRegx.checkPhone(account);
        boolean isAccountEmail = StringRegx.checkEmail(account);
        if (!isAccountPhone && !isAccountEmail) {
            Toast.makeText(this, getString(R.string.phone_format_wrong), Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, codeInputView.getPlaceHolder(), Toast.LENGTH_LONG).show();
            return;
        }

        if (!StringRegx.isPassword(psw1)) {
            Toast.makeText(this, getString(R.string.psw_format_wrong), Toast.LENGTH_LONG).show();
            return;
        }

        if (!StringRegx.isPassword(psw2)) {
            Toast.makeText(this, getString(R.string.psw_format_wrong), Toast.LENGTH_LONG).show();
            return;
        }

        if (!psw1.equals(psw2)) {
            Toast.makeText(this, getString(R.string.different_password), Toast.LENGTH_LONG).show();
            return;
        }

        // An account matching the email pattern is sent as plain "email"; otherwise it goes under
        // "phone" after AES256Util.encode. The password is encoded in either case.
        boolean isEmail = StringRegx.checkEmail(account);
        showCircleLoading();
        Map<String, String> params = new HashMap<>();
        params.put("password", AES256Util.encode(psw1));
        if (isEmail) {
            params.put("email", account);
        } else {
            params.put("phone", AES256Util.encode(account));
        }
        params.put("code", code);
        getApiCommon().resetPassword(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                // A null response is treated as a network timeout. A non-success code shows the
                // server message when there is one and otherwise ends silently.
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

                resetPasswordResponse(data.data);
            }
        });
    }

    /**
     * Shows a success message, then closes the screen after 2000 ms through the shared main-thread
     * handler; the response payload is not read.
     */
    private void resetPasswordResponse(Object data) {
        showSuccessWithText(getString(R.string.submit_success));

        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    /**
     * Returns the first focused field among code, first password and second password, or null when
     * none of them has focus.
     */
    private LoginInputView getFocusInputView() {
        if (codeInputView.getEditText().hasFocus()) {
            return codeInputView;
        }
        if (pswInputView1.getEditText().hasFocus()) {
            return pswInputView1;
        }
        if (pswInputView2.getEditText().hasFocus()) {
            return pswInputView2;
        }
        return null;
    }

    @Override
    public void codeButtonClicked() {
        getCode();
    }

    /**
     * Created on first use and then reused for the reset and both code requests.
     */
    private ApiCommon getApiCommon() {
        if (apiCommon == null) {
            apiCommon = new ApiCommon(this);
        }
        return apiCommon;
    }

    /**
     * Repeats submitBtnClicked's account checks, so a code is only requested for a non-empty
     * account that is a phone number or an email.
     */
    private void getCode() {
        String account = accountInputView.getEditText().getText().toString();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, accountInputView.getPlaceHolder(), Toast.LENGTH_LONG).show();
            return;
        }
        boolean isAccountPhone = StringRegx.checkPhone(account);
        boolean isAccountEmail = StringRegx.checkEmail(account);
        if (!isAccountPhone && !isAccountEmail) {
            Toast.makeText(this, getString(R.string.phone_format_wrong), Toast.LENGTH_LONG).show();
            return;
        }

        // When both patterns match, the account is treated as an email, the same choice
        // submitBtnClicked makes.
        if (StringRegx.checkEmail(account)) {
            getEmailCode(account);
        } else {
            getPhoneCode(account);
        }
    }

    //获取手机验证码
    private void getPhoneCode(String phone) {
        showCircleLoading();
        Map<String, Object> params = new HashMap<>();
        params.put("phone", AES256Util.encode(phone));

        params.put("type", 2);
        getApiCommon().sendCode(params, new HttpRequestListener() {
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

                sendCodeResponse(data.data);
            }
        });
    }

    private void getEmailCode(String email) {
        showCircleLoading();
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);

        params.put("type", "2");
        getApiCommon().sendEmailCode(params, new HttpRequestListener() {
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

                sendCodeResponse(data.data);
            }
        });
    }

    /**
     * Both code requests end here on success; the account view's didGetCode runs only after the
     * server has confirmed the send.
     */
    private void sendCodeResponse(Object data) {
        showToast(R.string.send_code_success);
        accountInputView.didGetCode();
    }

}
