/*
 * Collects a new email, a verification code and the password, and submits them through
 * ApiUser.changeEmail. The send-code button inside the email field calls codeButtonClicked. That
 * call checks the email and asks ApiCommon.sendEmailCode to send a code, and on success tells the
 * field through didGetCode. The OK button checks only the password before encrypting it with
 * AES256Util and sending it with the email and code as typed. A successful change shows a message
 * and closes the screen two seconds later.
 */
package com.jalvilin.kissone;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.jalvilin.kissone.apis.ApiCommon;
import com.jalvilin.kissone.apis.ApiUser;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.customViews.LoginCodeInputView;
import com.jalvilin.kissone.customViews.customViews.LoginInputView;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.tools.AES256Util;
import com.jalvilin.kissone.tools.MainHandler;
import com.jalvilin.kissone.tools.StringRegx;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Changes the account email. The user supplies the new email, a code sent to that email, and the
 * password.
 */
public class MendEmialActivity extends WSBaseActivity implements View.OnClickListener, LoginCodeInputView.LoginCodeInputViewListener {

    /**
     * The email field, which also owns the send-code button; this activity is registered as its
     * listener in initViews. codeInputView and pswInputView hold the code and the password.
     */
    private LoginCodeInputView accountInputView;
    private LoginInputView codeInputView;
    private LoginInputView pswInputView;
    private View okBtn;

    private ApiUser apiUser;
    private ApiCommon apiCommon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mend_email);

        initViews();

    }

    private void initViews() {

        // The anonymous listener below reaches the activity through this local reference.
        final MendEmialActivity weakSelf = this;

        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View sender) {
            }
        };

        accountInputView = findViewById(R.id.account_input_view);
        accountInputView.setLogo(R.mipmap.account_icon, 15, 18);
        accountInputView.setPlaceHodler(getString(R.string.input_email_number));
        // Email keyboard for the address field, with the keypad class for the code field below.
        accountInputView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        accountInputView.listener = this;

        codeInputView = findViewById(R.id.password_input_view);
        codeInputView.setLogo(R.mipmap.msg_icon, 15, 18);
        codeInputView.setPlaceHodler(getString(R.string.input_auth_code));
        codeInputView.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);

        pswInputView = findViewById(R.id.password_input_agian);
        pswInputView.setLogo(R.mipmap.psw_icon, 15, 18);
        pswInputView.setPlaceHodler(getString(R.string.input_psw));
        pswInputView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        okBtn = findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(this);

    }

    /**
     * Reads all three fields but validates only the password. An empty password is rejected first.
     * Then any length outside 6 to 20 inclusive is rejected, so "abc12" (5 characters) fails and a
     * 20-character password passes.
     */
    private void okButtonClick() {
        String mailAccount = accountInputView.getEditText().getText().toString();
        String code = codeInputView.getEditText().getText().toString();
        String psw = pswInputView.getEditText().getText().toString();

        if (StringUtils.isEmpty(psw)) {
            Toast.makeText(this, R.string.mima_not_null, Toast.LENGTH_LONG).show();
            return;
        }

        if (psw.length() < 6 || psw.length() > 20) {
            Toast.makeText(this, R.string.Wrong_password_format, Toast.LENGTH_LONG).show();
            return;
        }

        // Only the password is encrypted; the email and the code go into the parameters as typed.
        String newPsw = AES256Util.encode(psw);
        Map<String, Object> params = new HashMap<>();
        params.put("password", newPsw);
        params.put("email", mailAccount);
        params.put("code", code);

        showLoading(getResources().getString(R.string.Please_waitting));

        // Created on the first OK press and reused on later presses.
        if (apiUser == null) {
            apiUser = new ApiUser(this);
        }

        final MendEmialActivity weakSelf = this;
        apiUser.changeEmail(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                // The loading view is hidden on every reply. A null reply shows a timeout toast,
                // and a non-success code shows the server message only if present.
                weakSelf.hideLoading();

                if (data == null) {
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (data.code != ResponseData.successCode) {
                    if (data.message != null) {
                        Toast.makeText(weakSelf, data.message, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                weakSelf.changeEmailResponse(data);
            }
        });

    }

    /**
     * Shows the success text, then posts finish on MainHandler 2000 ms later, so the message stays
     * visible that long before the screen closes.
     */
    private void changeEmailResponse(ResponseData data) {

        showSuccessWithText(getString(R.string.update_success));

        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok_btn) {
            okButtonClick();
        }
    }

    @Override
    public void codeButtonClicked() {
        getCode();
    }

    /**
     * An empty email shows the field's placeholder text as the prompt. An email rejected by
     * StringRegx.checkEmail shows an error toast. Only an email passing both checks triggers the
     * code request.
     */
    private void getCode() {
        String email = accountInputView.getEditText().getText().toString();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, accountInputView.getPlaceHolder(), Toast.LENGTH_LONG).show();
            return;
        }

        if (!StringRegx.checkEmail(email)) {
            Toast.makeText(this, getString(R.string.phone_format_wrong), Toast.LENGTH_LONG).show();
            return;
        }

        getEmailCode(email);
    }

    /**
     * Created on the first code request and reused afterwards.
     */
    private ApiCommon getApiCommon() {
        if (apiCommon == null) {
            apiCommon = new ApiCommon(this);
        }
        return apiCommon;
    }

    /**
     * Sends the email and a "type" value given as a string. The loading indicator is hidden on
     * every reply, and only a success code reaches sendCodeResponse.
     */
    private void getEmailCode(String email) {

        showCircleLoading();

        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("type", "3");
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
     * didGetCode lets the email field react to the sent code; it is called only after the server
     * reports success.
     */
    private void sendCodeResponse(Object data) {
        showToast(R.string.send_code_success);
        accountInputView.didGetCode();
    }

}
