/*
 * Drives the login, WeChat, registration and password reset screens under Robolectric against a
 * StubServer started for each test. The tests click the screens' real views and read toasts and
 * started intents to check each step, and every test begins and ends signed out. The helpers at
 * the end type into the custom input views, tap the send-code button and wait for the next screen.
 * They poll with JobSupport.waitFor because server replies arrive asynchronously.
 */
package com.jalvilin.kissone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvilin.kissone.apis.ApiCommon;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.customViews.GuideView;
import com.jalvilin.kissone.customViews.customViews.LoginCodeInputView;
import com.jalvilin.kissone.customViews.customViews.LoginInputView;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.tools.AES256Util;
import com.jalvilin.kissone.wxapi.WXEntryActivity;
import com.jalvilin.stubserver.StubServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Issue 8, jobs 1-5: first run, login (password and WeChat), registration, password reset. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Toast expected when login or submit is pressed before the agreement box is ticked.
     */
    private static final String AGREE_FIRST = "请先阅读并同意《用户协议》和《隐私政策》";

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Signing out first keeps a login saved by an earlier test from skipping the login screen.
        AccountManager.getInstance().signOut(app);
    }

    @After
    public void tearDown() {
        // Signed out and stopped here too, so no stored user or running server outlives the test.
        AccountManager.getInstance().signOut(app);
        server.stop();
        System.clearProperty("kissone.server");
    }

    @Test
    public void firstRunShowsTheGuideAndConsentUntilTheUserAgrees() {
        // On the first launch no flags are saved, so the guide view and the consent dialog both
        // appear.
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ViewPager pager = guideOf(first).findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // Swiping shows the guide's pages in their order.
        int[] pages = {R.layout.view_guide_page1, R.layout.view_guide_page2, R.layout.view_guide_page3};
        for (int i = 0; i < pages.length; i++) {
            pager.setCurrentItem(i, false);
            // Runs the main looper so the page change is laid out before the children's positions
            // are read.
            shadowOf(Looper.getMainLooper()).idle();
            int shown = 0;
            for (int c = 0; c < pager.getChildCount(); c++) {
                // The page on screen is the child whose left edge equals the pager's scroll
                // offset. Its first child's background colour identifies which guide layout it is.
                if (pager.getChildAt(c).getLeft() == pager.getScrollX()) {
                    shown = ((ColorDrawable) ((ViewGroup) pager.getChildAt(c)).getChildAt(0).getBackground()).getColor();
                }
            }
            // Compares with the colour of a freshly inflated copy of the expected layout, so the
            // check holds whatever colours the layouts use.
            assertEquals(((ColorDrawable) View.inflate(first, pages[i], null).getBackground()).getColor(), shown);
        }
        // Declining consent must finish the first login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(first.isFinishing());

        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        GuideView guide = guideOf(second);
        Dialog consent = ShadowDialog.getLatestDialog();
        // On the second launch, agreeing dismisses the dialog, and enter on the last page removes
        // the guide without finishing the activity.
        consent.findViewById(R.id.btn_agreed).performClick();
        assertFalse(consent.isShowing());
        ((ViewPager) guide.findViewById(R.id.viewPager)).setCurrentItem(2);
        guide.findViewById(R.id.enter_btn).performClick();
        assertNull(guideOf(second));
        assertFalse(second.isFinishing());

        // Counted before the third launch; an unchanged count proves no consent dialog appeared
        // again.
        int dialogs = ShadowDialog.getShownDialogs().size();
        LoginActivity third = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(guideOf(third));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aPhoneOrEmailAccountLogsInWithItsPassword() throws Exception {
        // Sets up two accounts on the stub server: one by phone through JobSupport.logIn and one
        // by email through the registration API. The email account's password is encoded by
        // AES256Util before sending.
        UserInfo byPhone = JobSupport.logIn(app, "13800138000", "secret1");
        AccountManager.getInstance().signOut(app);
        Map<String, Object> options = new HashMap<>();
        options.put("email", "mia@mail.test");
        options.put("password", AES256Util.encode("secret2"));
        // A one-element array lets the callback lambda hand the reply back, and waitFor polls
        // until it arrives.
        ResponseData[] reply = new ResponseData[1];
        new ApiCommon(app).registerUser(options, data -> reply[0] = data);
        JobSupport.waitFor(() -> reply[0] != null);
        long byEmail = ((UserInfo) reply[0].data).userId;

        // Each form login must land on the same user id the account was created with.
        assertEquals(byPhone.userId, logInThroughTheForm(agreedLogin(), "13800138000", "secret1").userId);
        AccountManager.getInstance().signOut(app);
        assertEquals(byEmail, logInThroughTheForm(agreedLogin(), "mia@mail.test", "secret2").userId);
    }

    @Test
    public void theLoginFormRefusesWhatItCannotSend() throws Exception {
        // The account must exist so the last attempt reaches the server and fails on the password
        // alone.
        JobSupport.logIn(app, "13800138000", "secret1");
        AccountManager.getInstance().signOut(app);
        LoginActivity login = agreedLogin();
        View loginBtn = login.findViewById(R.id.login_btn);
        // The checks run in this order: agreement, empty account, account format, password, then
        // the server's answer. Each step fixes one field and expects the next message.
        loginBtn.performClick();
        assertEquals(AGREE_FIRST, ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.check_btn).performClick();
        loginBtn.performClick();
        assertEquals(login.getString(R.string.input_phone_num), ShadowToast.getTextOfLatestToast());
        type(login, R.id.account_input_view, "12345");
        loginBtn.performClick();
        assertEquals(login.getString(R.string.phone_format_wrong), ShadowToast.getTextOfLatestToast());
        type(login, R.id.account_input_view, "13800138000");
        loginBtn.performClick();
        // The password field is still empty here, so the password check is what fails.
        assertEquals(login.getString(R.string.psw_format_wrong), ShadowToast.getTextOfLatestToast());
        type(login, R.id.password_input_view, "secret9");
        loginBtn.performClick();
        JobSupport.waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login starts no screen and stores no user.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(AccountManager.getInstance().isUserLogin(app));
    }

    @Test
    public void weChatLoginSaysItIsMissingOrLogsInWithTheCodeItHandsBack() throws Exception {
        LoginActivity login = agreedLogin();
        // Ticks the agreement box so the WeChat button gets past the agreement check.
        login.findViewById(R.id.check_btn).performClick();
        login.findViewById(R.id.wechat_btn).performClick();
        // No package named com.tencent.mm is installed yet, so the missing-WeChat toast appears.
        assertEquals(login.getString(R.string.uninstall_wechat), ShadowToast.getTextOfLatestToast());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature("00")};
        // Registers a WeChat package with one dummy signature so the second tap goes on to a login
        // request.
        shadowOf(app.getPackageManager()).installPackage(weChat);
        login.findViewById(R.id.wechat_btn).performClick();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp granted = new SendAuth.Resp();
        granted.errCode = BaseResp.ErrCode.ERR_OK;
        granted.code = "wx-mia";
        // Calls onResp directly with a granted response, as WeChat would. The entry screen
        // broadcasts code wx-mia, and the login screen then logs in and opens MainActivity.
        entry.onResp(granted);
        Intent main = waitForStart(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(3, AccountManager.getInstance().getUserInfo(app).registerType);
    }

    @Test
    public void registeringWithACodeNameAndAvatarOpensTheMainScreen() throws Exception {
        LoginActivity login = agreedLogin();
        login.findViewById(R.id.register_btn).performClick();
        // Built from the intent the login screen started, so the registration screen receives that
        // intent's extras.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        View submit = register.findViewById(R.id.submit_btn);
        submit.performClick();
        assertEquals(AGREE_FIRST, ShadowToast.getTextOfLatestToast());
        register.findViewById(R.id.check_btn).performClick();
        // mia@mail lacks a dotted domain suffix and is refused with the format message.
        type(register, R.id.account_input_view, "mia@mail");
        submit.performClick();
        assertEquals(register.getString(R.string.phone_format_wrong), ShadowToast.getTextOfLatestToast());
        type(register, R.id.account_input_view, "mia@mail.test");
        submit.performClick();
        // A valid account with no code stops at the code check.
        assertEquals(register.getString(R.string.input_auth_code), ShadowToast.getTextOfLatestToast());

        TextView codeTitle = tapCodeButton(register);
        JobSupport.waitFor(() -> register.getString(R.string.send_code_success).equals(ShadowToast.getTextOfLatestToast()));
        // The countdown shows 60 right after sending and 1 after 59 more seconds of main-looper
        // time. The resend title appears one second later.
        assertEquals(register.getString(R.string.sending) + "(60)", codeTitle.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(register.getString(R.string.sending) + "(1)", codeTitle.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(register.getString(R.string.resend_code), codeTitle.getText().toString());

        // lastCode returns the code the stub server issued for that account, so the form gets the
        // real code.
        type(register, R.id.code_input_view, server.lastCode("mia@mail.test"));
        // Five characters is under the six-character minimum, so this submit is refused.
        type(register, R.id.psw_input_view1, "12345");
        submit.performClick();
        assertEquals(register.getString(R.string.psw_format_wrong), ShadowToast.getTextOfLatestToast());
        type(register, R.id.psw_input_view1, "123456");
        submit.performClick();
        Intent next = waitForStart(register);
        assertEquals(RegConfirmActivity.class.getName(), next.getComponent().getClassName());

        // Built from the intent register started, so the confirm screen receives that intent's
        // extras.
        RegConfirmActivity confirm = Robolectric.buildActivity(RegConfirmActivity.class, next).setup().get();
        type(confirm, R.id.name_input_view, "Mia");
        confirm.findViewById(R.id.user_head).performClick();
        Intent picker = shadowOf(confirm).getNextStartedActivity();
        assertEquals(UserHeadPickerActivity.class.getName(), picker.getComponent().getClassName());
        String headUrl = server.baseUrl() + "/files/head/mia.png";
        // Feeds back a picker result with image_path and url extras. The url is what must end up
        // as the user's head image after entering.
        shadowOf(confirm).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("image_path", "/tmp/mia.png").putExtra("url", headUrl));
        confirm.findViewById(R.id.enter_btn).performClick();
        assertEquals(MainActivity.class.getName(), waitForStart(confirm).getComponent().getClassName());
        UserInfo user = AccountManager.getInstance().getUserInfo(app);
        assertEquals("Mia", user.userName);
        assertEquals(headUrl, user.headUrl);

        AccountManager.getInstance().signOut(app);
        // The new account then logs in through the form with the password chosen at registration.
        assertEquals(user.userId, logInThroughTheForm(agreedLogin(), "mia@mail.test", "123456").userId);
    }

    @Test
    public void aForgottenPasswordIsResetWithACodeAndTheNewOneLogsIn() throws Exception {
        UserInfo user = JobSupport.logIn(app, "13800138000", "secret1");
        AccountManager.getInstance().signOut(app);
        LoginActivity login = agreedLogin();
        login.findViewById(R.id.forget_psw_btn).performClick();
        ForgetPswActivity forget = Robolectric.buildActivity(ForgetPswActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        // Both account fields take a phone number or an email on a text keyboard.
        int textOrEmail = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        assertEquals(textOrEmail, ((LoginInputView) login.findViewById(R.id.account_input_view)).getEditText().getInputType());
        assertEquals(textOrEmail, ((LoginCodeInputView) forget.findViewById(R.id.account_input_view)).getEditText().getInputType());
        type(forget, R.id.account_input_view, "13800138000");
        tapCodeButton(forget);
        JobSupport.waitFor(() -> server.lastCode("13800138000") != null);
        type(forget, R.id.code_input_view, server.lastCode("13800138000"));
        type(forget, R.id.psw_input_view1, "secret2");
        // The second password field differs from the first, so submit stops with the mismatch
        // message.
        type(forget, R.id.psw_input_view2, "secret3");
        View submit = forget.findViewById(R.id.submit_btn);
        submit.performClick();
        assertEquals(forget.getString(R.string.different_password), ShadowToast.getTextOfLatestToast());
        type(forget, R.id.psw_input_view2, "secret2");
        submit.performClick();
        // Each poll advances the main looper 500 ms, so main-thread work posted with a delay runs
        // before the finish check.
        JobSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return forget.isFinishing();
        });

        // Logs in on the first login screen with the new password, and the user id must match the
        // account that was reset.
        assertEquals(user.userId, logInThroughTheForm(login, "13800138000", "secret2").userId);
    }

    // --- helpers -------------------------------------------------------------------------------

    /** A login screen after the first run: guide seen, privacy agreed. */
    private LoginActivity agreedLogin() {
        // These two saved flags mark consent as given and the guide as seen, so the screen opens
        // straight to the form.
        app.getSharedPreferences("preference", 0).edit().putBoolean("is-show-privacy", true).commit();
        app.getSharedPreferences("app_info", 0).edit().putBoolean("has_show_guided", true).commit();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private UserInfo logInThroughTheForm(LoginActivity login, String account, String password) throws Exception {
        type(login, R.id.account_input_view, account);
        type(login, R.id.password_input_view, password);
        // Ticks the agreement box before pressing login. Every caller passes a screen where the
        // box has not been ticked yet.
        login.findViewById(R.id.check_btn).performClick();
        login.findViewById(R.id.login_btn).performClick();
        Intent main = waitForStart(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(AccountManager.getInstance().isUserLogin(app));
        return AccountManager.getInstance().getUserInfo(app);
    }

    private static GuideView guideOf(Activity login) {
        ViewGroup root = login.findViewById(R.id.rootView);
        // A shown guide is the last child of rootView, drawn on top. Any other top child means no
        // guide, and null is returned.
        View top = root.getChildAt(root.getChildCount() - 1);
        return top instanceof GuideView ? (GuideView) top : null;
    }

    /** Replaces what a field holds. */
    private static void type(Activity activity, int inputViewId, String text) {
        View input = activity.findViewById(inputViewId);
        // Only LoginCodeInputView and LoginInputView are handled; any other view at that id fails
        // the cast.
        TextView field = input instanceof LoginCodeInputView ? ((LoginCodeInputView) input).getEditText()
                : ((LoginInputView) input).getEditText();
        field.setText(text);
    }

    /** Presses and releases the send-code button of the account field; returns its title. */
    private static TextView tapCodeButton(Activity activity) {
        ViewGroup button = activity.findViewById(R.id.code_btn);
        // Touches the centre of the button's first child with a down event and then an up event at
        // the same time and place.
        float x = button.getWidth() / 2f;
        float y = button.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        button.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        button.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        return button.findViewById(R.id.text_view);
    }

    /** The next screen the activity started, from itself or (as login does) from the application. */
    private Intent waitForStart(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // waitFor asks once more after the loop, so the intent taken from the queue is kept.
        JobSupport.waitFor(() -> started[0] != null || (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }
}
