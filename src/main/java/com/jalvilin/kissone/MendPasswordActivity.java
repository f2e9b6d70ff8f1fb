/*
 * Collects a phone number, an SMS verification code and a password, and submits them through
 * ApiUser.changePhone. The send-code button inside the phone field calls codeButtonClicked. That
 * call checks the number with StringRegx.checkPhone and asks ApiCommon.sendCode for a code, and on
 * success tells the field through didGetCode. The OK button validates the password length,
 * encrypts the phone and the password with AES256Util, and sends them with the code. A successful
 * change shows a message and closes the screen two seconds later.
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
 * Sends a phone number, a code sent by SMS to that number, and a password through
 * ApiUser.changePhone.
 */
public class MendPasswordActivity extends WSBaseActivity implements View.OnClickListener, LoginCodeInputView.LoginCodeInputViewListener {

    /**
     * The phone field, which also owns the send-code button; codeInputView holds the SMS code and
     * pswInputView the password.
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
        setContentView(R.layout.activity_mend_password);

        initViews();

    }

    private void initViews() {

        // The navigation listener calls finish through this local reference.
        final MendPasswordActivity weakSelf = this;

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
        accountInputView.setPlaceHodler(getString(R.string.input_phone_number));
        // Phone keypad for the number, with the same keypad class for the code field below.
        accountInputView.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);

        codeInputView = findViewById(R.id.password_input_view);
        codeInputView.setLogo(R.mipmap.msg_icon, 15, 18);
        codeInputView.setPlaceHodler(getString(R.string.input_auth_code));
        codeInputView.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        // Registers this activity for the phone field's send-code button, so taps on it reach
        // codeButtonClicked.
        accountInputView.listener = this;


        pswInputView = findViewById(R.id.password_input_agian);
        pswInputView.setLogo(R.mipmap.psw_icon, 15, 18);
        pswInputView.setPlaceHodler(getString(R.string.input_psw));
        pswInputView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        okBtn = findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(this);

    }

    /**
     * Reads all three fields but validates only the password. An empty password is rejected first.
     * Then any length outside 6 to 20 inclusive is rejected, so a 5-character password fails and a
     * 6-character one passes.
     */
    private void okButtonClick() {
        String phone = accountInputView.getEditText().getText().toString();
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

        String newPsw = AES256Util.encode(psw);
        // The phone is encrypted here just as in getPhoneCode, while the code is sent as typed.
        String newPhone = AES256Util.encode(phone);
        Map<String, Object> params = new HashMap<>();
        params.put("password", newPsw);
        params.put("phone", newPhone);
        params.put("code", code);

        showLoading(getResources().getString(R.string.Please_waitting));

        // Created on the first OK press and reused on later presses.
        if (apiUser == null) {
            apiUser = new ApiUser(this);
        }

        final MendPasswordActivity weakSelf = this;
        apiUser.changePhone(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                // The loading view is hidden on every reply. A null reply shows a timeout toast,
                // and a non-success code shows the server message only if one is present.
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

                weakSelf.changePhoneResponse(data);
            }
        });

    }

    /**
     * Shows the success text, then posts finish on MainHandler 2000 ms later, so the message stays
     * on screen that long before the screen closes.
     */
    private void changePhoneResponse(ResponseData data) {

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
     * An empty number shows the field's placeholder text as the prompt. A number rejected by
     * StringRegx.checkPhone shows the format error. Only a number passing both checks triggers the
     * code request.
     */
    private void getCode() {
        String phone = accountInputView.getEditText().getText().toString();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, accountInputView.getPlaceHolder(), Toast.LENGTH_LONG).show();
            return;
        }

        if (!StringRegx.checkPhone(phone)) {
            Toast.makeText(this, getString(R.string.phone_format_wrong), Toast.LENGTH_LONG).show();
            return;
        }

        getPhoneCode(phone);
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
     * Sends the encrypted phone and a "type" value given as an integer. The loading indicator is
     * hidden on every reply, and only a success code reaches sendCodeResponse.
     */
    private void getPhoneCode(String phone) {

        showCircleLoading();

        Map<String, Object> params = new HashMap<>();
        params.put("phone", AES256Util.encode(phone));
        params.put("type", 3);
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

    /**
     * didGetCode lets the phone field react to the sent code; it is called only after the server
     * reports success.
     */
    private void sendCodeResponse(Object data) {
        showToast(R.string.send_code_success);
        accountInputView.didGetCode();
    }

}
