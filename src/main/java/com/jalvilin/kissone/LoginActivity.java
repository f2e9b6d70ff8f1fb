/*
 * Runs the sign-in screen. A user who is already logged in is sent straight to MainActivity;
 * anyone else sees an optional first-run guide, a consent dialog, and a form for a phone number or
 * email plus a password, or a WeChat sign-in. Both sign-in paths need the terms checkbox ticked,
 * show a loading indicator and call ApiCommon. On success the returned UserInfo goes to
 * commonLoginResponse, which stores it and restarts the task at MainActivity. WeChat sign-in is
 * asynchronous: its authorization code comes back through a local broadcast that is registered on
 * first use and unregistered in onDestroy.
 */
package com.jalvilin.kissone;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.jalvilin.kissone.apis.ApiCommon;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.customViews.GuideView;
import com.jalvilin.kissone.customViews.customViews.LoginInputView;
import com.jalvilin.kissone.customViews.dialogs.ScrollableAlertDialog;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.tools.AES256Util;
import com.jalvilin.kissone.tools.CommonUtil;
import com.jalvilin.kissone.tools.HeightProvider;
import com.jalvilin.kissone.tools.StringRegx;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends WSBaseActivity implements View.OnClickListener, GuideView.GuideViewListener {

    private AlertDialog mDialog;
    private LoginInputView accountInputView;//账号输入
    private LoginInputView pswInputView;//密码输入
    private View loginBtn;
    private View registerBtn;
    private View forgetPswBtn;
    private View wechatButton;
    private View checkBtn;
    private View termBtn, privacyBtn;
    private ImageView checkIV;

    /**
     * Created on the first WeChat attempt that finds the client. Being non-null also means the
     * receiver is registered, which didLoginWeixin and removeNotifications both rely on.
     */
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Built on first use by getApiCommon and reused for both the password request and the WeChat
     * request.
     */
    private ApiCommon apiCommon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A user who is still logged in goes straight to the main screen.
        if (AccountManager.getInstance().isUserLogin(this)) {
            this.startActivity(new Intent(this, MainActivity.class));
            this.finish();
            // The return is needed because finish() does not stop onCreate; without it the layout,
            // guide and dialog would be built on a closing activity.
            return;
        }
        this.setContentView(R.layout.activity_login);
        // The guide is only an overlay added to rootView, so it works once setContentView has
        // inflated the layout. It is added before the form's views are wired up.
        this.showGuide();
        this.initViews();
        this.listenKeyboard();
        // The consent flag lives in the "preference" file, and a missing flag counts as not yet
        // agreed, so the dialog shows on every launch until the user confirms.
        if (!this.getSharedPreferences("preference", Context.MODE_PRIVATE).getBoolean("is-show-privacy", false)) {
            showDialog();
        }
    }

    private void initViews() {
        accountInputView = this.findViewById(R.id.account_input_view);
        accountInputView.setLogo(R.mipmap.account_icon, 15, 18);
        accountInputView.setPlaceHodler(this.getString(R.string.input_phone_num));
        // Uses a plain text field with the email variation so the user can type either a phone
        // number or an email; which one it is gets decided when the form is submitted.
        accountInputView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        pswInputView = this.findViewById(R.id.password_input_view);
        pswInputView.setLogo(R.mipmap.psw_icon, 15, 18);
        pswInputView.setPlaceHodler(this.getString(R.string.input_psw));
        pswInputView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        loginBtn = this.findViewById(R.id.login_btn);
        forgetPswBtn = this.findViewById(R.id.forget_psw_btn);
        registerBtn = this.findViewById(R.id.register_btn);
        wechatButton = this.findViewById(R.id.wechat_btn);
        loginBtn.setOnClickListener(this);
        forgetPswBtn.setOnClickListener(this);
        registerBtn.setOnClickListener(this);
        wechatButton.setOnClickListener(this);

        checkBtn = this.findViewById(R.id.check_btn);
        checkBtn.setOnClickListener(this);
        termBtn = this.findViewById(R.id.term_btn);
        termBtn.setOnClickListener(this);
        privacyBtn = this.findViewById(R.id.privacy_btn);
        privacyBtn.setOnClickListener(this);
        checkIV = this.findViewById(R.id.check_iv);
    }

    private void listenKeyboard() {
        HeightProvider heightProvider = new HeightProvider(this).init();
        heightProvider.setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int keyboardHeight) {
                // HeightProvider reports the keyboard height: any positive value means the
                // keyboard is shown, and zero or less means it is hidden.
                if (keyboardHeight > 0) {
                    Log.d("focus", "键盘弹出");
                    keyboardShow();
                } else {
                    Log.d("focus", "键盘收起");
                    keyboardHide();
                }
            }
        });
    }

    private void keyboardHide() {
        // Drops focus from both fields once the keyboard is hidden.
        accountInputView.getEditText().clearFocus();
        pswInputView.getEditText().clearFocus();
    }

    private void keyboardShow() {

    }

    @Override
    public void onClick(View v) {
        // Views are matched by id, and a click on any other view is ignored.
        if (loginBtn.getId() == v.getId()) {
            this.loginBtnClicked();
        } else if (checkBtn.getId() == v.getId()) {
            // isChecked starts false, so the first tap on the checkbox ticks it.
            this.setCheckState(!isChecked);
        } else if (forgetPswBtn.getId() == v.getId()) {
            this.forgetPswBtnClicked();
        } else if (registerBtn.getId() == v.getId()) {
            this.registerBtnClicked();
        } else if (wechatButton.getId() == v.getId()) {
            this.loginWeixin(this);
        } else if (termBtn.getId() == v.getId()) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("webUrl", "http://203.0.113.10/app-api/common/agreement/index.html");
            this.startActivity(intent);
        } else if (privacyBtn.getId() == v.getId()) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("webUrl", "http://203.0.113.10/app-api/common/privacy/index.html");
            this.startActivity(intent);
        }
    }

    private void loginBtnClicked() {
        // Checks run in this order: consent, non-empty account, phone-or-email format, non-empty
        // password. The first failure shows a toast and returns, so no request is sent.
        if (!isChecked) {
            Toast.makeText(this, "请先阅读并同意《用户协议》和《隐私政策》", Toast.LENGTH_SHORT).show();
            return;
        }
        String email = accountInputView.getEditText().getText().toString();
        String psw = pswInputView.getEditText().getText().toString();
        if (TextUtils.isEmpty(email)) {
            // An empty account uses the field's own placeholder text as the error message.
            Toast.makeText(this, accountInputView.getPlaceHolder(), Toast.LENGTH_LONG).show();
            return;
        }
        // Input that matches either pattern passes; only input that matches neither is rejected.
        if (StringRegx.checkPhone(email) || StringRegx.checkEmail(email)) {
        } else {
            Toast.makeText(this, this.getString(R.string.phone_format_wrong), Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(psw)) {
            Toast.makeText(this, this.getString(R.string.psw_format_wrong), Toast.LENGTH_LONG).show();
            return;
        }
        // Email is tested first, so input that matches both patterns is sent as an email. The
        // password always goes encoded with AES256Util, a phone number is encoded too, and an
        // email is sent as typed.
        boolean isEmail = StringRegx.checkEmail(email);

        Map<String, String> params = new HashMap<>();
        String pswString = AES256Util.encode(psw);
        this.showCircleLoading();
        params.put("password", pswString);
        if (isEmail) {
            params.put("email", email);
        } else {
            params.put("phone", AES256Util.encode(email));
        }
        this.getApiCommon().commonLogin(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                 // The loading indicator is hidden before any branch, so it goes away on timeout,
                 // on a server error and on success.
                 hideCircleLoading();
                 // A null response is reported as a network timeout.
                 if (data == null) {
                     showToast(R.string.network_time_out);
                     return;
                 }
                 // When the server returns a non-success code, its message is shown if present;
                 // otherwise the attempt ends with no message.
                 if (data.code != ResponseData.successCode) {
                     if (data.message != null) {
                         showToast(data.message);
                     }
                     return;
                 }
                 commonLoginResponse(data.data);
            }
        });
    }

    private void commonLoginResponse(Object obj) {
        UserInfo userInfo = (UserInfo)obj;
        // With a null payload the user stays on this screen and no message is shown.
        if (userInfo != null) {
            AccountManager.getInstance().setUser(this,userInfo);
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK together with CLEAR_TASK removes every activity in the task, so pressing
            // back in MainActivity does not return here or to the registration screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);
            this.finish();
        }
    }

    private void forgetPswBtnClicked() {
        Intent intent = new Intent(this, ForgetPswActivity.class);
        this.startActivity(intent);
    }

    private void registerBtnClicked() {
        Intent intent = new Intent(this, RegisterActivity.class);
        this.startActivity(intent);
    }

    private ApiCommon getApiCommon() {
        if (apiCommon == null) {
            apiCommon = new ApiCommon(this);
        }
        return apiCommon;
    }

    /**
     * 引导页部分
     */
    private GuideView guideView;
    private void showGuide() {
        // The overlay is added only while "has_show_guided" in the "app_info" file is false. It
        // fills the root layout and reports its enter button through enterButtonClicked.
        if (!this.hasShowGuided()) {
            ConstraintLayout rootView = findViewById(R.id.rootView);
            guideView = new GuideView(this);
            ConstraintLayout.LayoutParams rootRp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            guideView.setLayoutParams(rootRp);
            guideView.listener = this;
            rootView.addView(guideView);
        }
    }

    @Override
    public void enterButtonClicked() {
        // Passing the guide needs consent first. Without it the consent dialog opens again and the
        // guide stays; with it the overlay is removed and the flag saved, so the guide does not
        // come back.
        if (!this.getSharedPreferences("preference", Context.MODE_PRIVATE).getBoolean("is-show-privacy", false)) {
            showDialog();
        } else {
            ConstraintLayout rootView = findViewById(R.id.rootView);
            rootView.removeView(guideView);
            guideView = null;
            this.saveShowGuided();
        }
    }

    private boolean hasShowGuided() {
        return this.getSharedPreferences("app_info", Context.MODE_PRIVATE).getBoolean("has_show_guided", false);
    }

    private void saveShowGuided() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("app_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("has_show_guided", true);
        // commit writes synchronously, so the flag is stored before the method returns.
        editor.commit();
    }

    private void tongyi() {//这儿是点击同意之后的操作
        // Stores consent in the same "preference" key that onCreate and enterButtonClicked read.
        // After this the dialog stops appearing and the guide can be dismissed.
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("preference", MODE_PRIVATE).edit();
        editor.putBoolean("is-show-privacy", true);
        editor.commit();
    }

    private void showWebActivityWithUrl(String url, String title) {
        // Dismisses mDialog if one is set, then opens WebViewActivity with the given url.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("webUrl", url);
        startActivity(intent);
    }

    private void showDialog() {
        ScrollableAlertDialog alertDialog = new ScrollableAlertDialog(this);
        // The dialog is shown first; its title, button texts, content and listener are set after
        // that.
        alertDialog.show();
        alertDialog.setTitle(this.getString(R.string.protocol_title));
        alertDialog.setCancelText(this.getString(R.string.butongyi));
        alertDialog.setConfirmText(this.getString(R.string.tongyi));
        String protocol = this.getString(R.string.protocol);
        String privacy = this.getString(R.string.privacy);
        String shenheText = this.getString(R.string.shenhe_text);

        // Link ranges come from finding the two phrases inside the full text; for example, a
        // four-character phrase at index 10 gets a span from 10 to 14. Both phrases must appear in
        // shenheText, because indexOf returns -1 for a missing phrase.
        int protocolStartIndex = shenheText.indexOf(protocol);
        int protocolEndIndex = protocolStartIndex + protocol.length();
        int privacyStartIndex = shenheText.indexOf(privacy);
        int privacyEndIndex = privacyStartIndex + privacy.length();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(shenheText);
        final String privacyTitle = this.getString(R.string.kistoy_privacy);
        final  String protocolTitle = this.getString(R.string.kistoy_protocol);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link.
        // updateDrawState keeps the default link styling from super and only changes the colour.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showWebActivityWithUrl("http://203.0.113.10/app-api/common/agreement/index.html", protocolTitle);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ff568BDA"));
            }
        }, protocolStartIndex, protocolEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showWebActivityWithUrl("http://203.0.113.10/app-api/common/privacy/index.html", privacyTitle);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ff568BDA"));
            }
        }, privacyStartIndex, privacyEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Kept in a local variable so the anonymous listener can pass the activity to exitApp.
        final LoginActivity context = this;
        alertDialog.setContent(spannableStringBuilder);
        alertDialog.listener = new ScrollableAlertDialog.AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
                // Refusing consent exits the app; confirming only records the flag through tongyi.
                CommonUtil.exitApp(context);
            }

            @Override
            public void confirmBtnClicked() {
                tongyi();
            }
        };
    }

    public void loginWeixin(Context context) {
        // The same consent check as the password login, with the same message.
        if (!isChecked) {
            Toast.makeText(this, "请先阅读并同意《用户协议》和《隐私政策》", Toast.LENGTH_SHORT).show();
            return;
        }
        this.didLoginWeixin(context);
    }

    public void didLoginWeixin(Context context) {
        // A new IWXAPI is created and registered on every attempt; the third argument turns on the
        // SDK's signature check.
        final IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        // Sign-in goes ahead if either the SDK or CommonUtil.isWeixinAvilible finds the client;
        // the toast shows only when both report it missing.
        if (!api.isWXAppInstalled() && !CommonUtil.isWeixinAvilible(context)) {
            Toast.makeText(context, R.string.uninstall_wechat, Toast.LENGTH_LONG).show();
        } else {
            // The receiver is registered once. Later attempts reuse it, so no extra receivers pile
            // up and handle the same code more than once.
            if (localBroadcastManager == null) {
                this.addNotifications();
            }
            SendAuth.Req req = new SendAuth.Req();
            // Asks for the snsapi_userinfo scope. The state value goes out with the request and
            // comes back in WeChat's response.
            req.scope = "snsapi_userinfo";
            req.state = "app_wechat";
            api.sendReq(req);
        }
    }

    private void addNotifications() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("kWechatCallbackNotification");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "code" extra is passed straight to loginWithCode, even when it is null.
                String code = intent.getStringExtra("code");
                loginWithCode(code);
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private  void removeNotifications() {
        // Only a WeChat attempt that reached addNotifications has registered a receiver, so a user
        // who never tried WeChat skips the unregister.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    private void loginWithCode(String code) {
        // Keeps a reference to the activity for building toasts inside the anonymous callback.
        Context weakSelf = this;
        this.showCircleLoading();
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        this.getApiCommon().wxLogin(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                hideCircleLoading();
                // Handles a null response or an error code the same way as the password login.
                if (data == null) {
                    Toast.makeText(weakSelf, R.string.network_time_out, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (data.code != ResponseData.successCode) {
                    if (data.message != null) {
                        Toast.makeText(weakSelf, data.message, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                wxLoginResponse(data);
            }
        });
    }

    private void wxLoginResponse(ResponseData responseData) {
        // Passes the server payload to the same commonLoginResponse that the password login uses,
        // so both paths store the user and open MainActivity the same way.
        this.commonLoginResponse(responseData.data);
    }

    /*
    用户协议和隐私政策勾选
     */
    private boolean isChecked;
    private void setCheckState(boolean isChecked) {
        // Every change to isChecked goes through here, so the flag and the checkbox image stay in
        // sync.
        this.isChecked = isChecked;
        if (isChecked) {
            checkIV.setImageResource(R.mipmap.hd_checked);
        } else {
            checkIV.setImageResource(R.mipmap.hd_unchecked);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the WeChat receiver so it no longer refers to this activity after it is
        // destroyed.
        this.removeNotifications();
    }
}
