/*
 * Runs the settings, profile, avatar, toy-list and start-screen flows end to end under
 * Robolectric, with a local stub server started fresh for each test. Each test logs in through
 * JobSupport, builds each screen by hand and follows the intent the previous screen started, using
 * next(). Where a screen returns a result, the test forwards it with receiveResult. Server replies
 * arrive asynchronously, so every check after a call polls with JobSupport.waitFor, or with
 * idleUntil when a delayed post must also run. The AccountManager singleton and the saved user
 * carry state from step to step, and tearDown signs out and stops the server so the next test
 * starts logged out.
 */
package com.jalvilin.kissone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.adapters.MeUserAdapter;
import com.jalvilin.kissone.adapters.ProductListAdapter;
import com.jalvilin.kissone.apis.ApiCommon;
import com.jalvilin.kissone.apis.ApiGame;
import com.jalvilin.kissone.apis.ApiUser;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.customViews.LoginCodeInputView;
import com.jalvilin.kissone.customViews.customViews.LoginInputView;
import com.jalvilin.kissone.customViews.customViews.UserRankingCell;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.ProductInfo;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.dbHelper.UserDBHelper;
import com.jalvilin.kissone.tools.AES256Util;
import com.jalvilin.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Issue 8, jobs 6–10: the profile, settings and start jobs through the real screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * One stub server per test. Its lastCode gives the verification code it issued for an account,
     * and baseUrl is used to build the expected upload URLs.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Signing out first clears the shared login state that every test sets up through
        // JobSupport.logIn.
        AccountManager.getInstance().signOut(app);
        server.stop();
        // Removes the kissone.server system property so it does not carry over into the next test.
        System.clearProperty("kissone.server");
    }

    @Test
    public void job6_changePhoneAndEmailFromSettings() throws Exception {
        JobSupport.logIn(app, "13800000006", "secret66");
        ActivityController<SettingActivity> settingCtl = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity setting = settingCtl.get();
        RecyclerView list = setting.findViewById(R.id.recycle_view);
        // Row 1 shows the phone number once settings has loaded the user; tapping rows before then
        // would act on an empty list.
        JobSupport.waitFor(() -> "13800000006".equals(content(list, 1)));

        tap(row(list, 1));
        // Robolectric only records the intent a tap starts, so next() fetches it and the target
        // screen is built from it here.
        MendPasswordActivity phone = Robolectric.buildActivity(MendPasswordActivity.class,
                next(setting, MendPasswordActivity.class)).setup().get();
        assertEquals(InputType.TYPE_CLASS_PHONE, ((LoginCodeInputView) phone.findViewById(R.id.account_input_view)).getEditText().getInputType());
        fillAndSend(phone, "13900000066", "secret66");
        // Pausing and resuming the settings screen is what makes it show the changed phone;
        // waitFor then polls row 1 until the new number appears.
        settingCtl.pause().resume();
        JobSupport.waitFor(() -> "13900000066".equals(content(list, 1)));

        tap(row(list, 2));
        MendEmialActivity email = Robolectric.buildActivity(MendEmialActivity.class,
                next(setting, MendEmialActivity.class)).setup().get();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((LoginCodeInputView) email.findViewById(R.id.account_input_view)).getEditText().getInputType());
        fillAndSend(email, "mia6@mail.example", "secret66");
        // Logging in with the new email and the encoded password proves the change reached the
        // server, not just the screen.
        Map<String, String> params = new HashMap<>();
        params.put("email", "mia6@mail.example");
        params.put("password", AES256Util.encode("secret66"));
        // A one-element array lets the callback lambda store the reply, and waitFor polls until it
        // is set.
        ResponseData[] login = new ResponseData[1];
        new ApiCommon(app).commonLogin(params, data -> login[0] = data);
        JobSupport.waitFor(() -> login[0] != null);
        assertEquals(ResponseData.successCode, login[0].code);
    }

    /** Asks for a code to the account, then sends it with the password; the screen closes on success. */
    private void fillAndSend(Activity screen, String account, String password) throws Exception {
        // The account must be typed before tapping code_btn, since the server keys the code it
        // issues by that account, and lastCode(account) is read back with the same key.
        LoginCodeInputView accountView = screen.findViewById(R.id.account_input_view);
        accountView.getEditText().setText(account);
        tap(accountView.findViewById(R.id.code_btn));
        JobSupport.waitFor(() -> server.lastCode(account) != null);
        ((LoginInputView) screen.findViewById(R.id.password_input_view)).getEditText().setText(server.lastCode(account));
        ((LoginInputView) screen.findViewById(R.id.password_input_agian)).getEditText().setText(password);
        // The screen closes only after a delayed post, so idleUntil advances the main looper clock
        // instead of only waiting.
        screen.findViewById(R.id.ok_btn).performClick();
        idleUntil(screen::isFinishing);
    }

    @Test
    public void job7_meShowsTheProfileAndItsEditsReachTheServerAndTheMainScreen() throws Exception {
        // One play record, for game 2 with score 120, gives the Me screen exactly one game item to
        // list.
        UserInfo me = JobSupport.logIn(app, "13800000007", "secret77");
        Map<String, Object> play = new HashMap<>();
        play.put("gameId", 2);
        play.put("score", 120);
        ResponseData[] played = new ResponseData[1];
        new ApiGame(app).submitPlayRecord(play, data -> played[0] = data);
        JobSupport.waitFor(() -> played[0] != null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.user_head).performClick();
        ActivityController<MeActivity> meCtl = Robolectric.buildActivity(MeActivity.class, next(main, MeActivity.class));
        MeActivity meScreen = meCtl.setup().get();
        RecyclerView games = meScreen.findViewById(R.id.recycle_view);
        MeUserAdapter adapter = (MeUserAdapter) games.getAdapter();
        // The adapter's game items stay null until the Me screen's request returns.
        JobSupport.waitFor(() -> adapter.getGameItems() != null);
        assertEquals(1, adapter.getGameItems().size());
        assertEquals(2, adapter.getGameItems().get(0).gameId);
        // Without a manual layout the RecyclerView creates no children. The loop keeps the last
        // UserRankingCell among them, and its thumb_tv must show "1".
        layOut(games);
        UserRankingCell rank = null;
        for (int i = 0; i < games.getChildCount(); i++) {
            if (games.getChildAt(i) instanceof UserRankingCell) rank = (UserRankingCell) games.getChildAt(i);
        }
        assertEquals("1", ((TextView) rank.findViewById(R.id.thumb_tv)).getText().toString());
        assertEquals("User 0007", ((TextView) meScreen.findViewById(R.id.name_tv)).getText().toString());

        // Avatar: picker -> preset icons -> upload -> ApiUser.update; MainActivity's avatar follows.
        meScreen.findViewById(R.id.user_head).performClick();
        // The starting intent is kept because receiveResult needs it to match the result to the
        // request that opened the picker.
        Intent toPicker = next(meScreen, UserHeadPickerActivity.class);
        UserHeadPickerActivity picker = Robolectric.buildActivity(UserHeadPickerActivity.class, toPicker).setup().get();
        picker.findViewById(R.id.preset_btn).performClick();
        Intent toIcons = next(picker, CustomIconsActivity.class);
        CustomIconsActivity icons = Robolectric.buildActivity(CustomIconsActivity.class, toIcons).setup().get();
        icons.findViewById(R.id.ok_btn).performClick();
        // The picker only reacts to the icon screen's result once it is forwarded here; it then
        // uploads the icon and finishes.
        shadowOf(picker).receiveResult(toIcons, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
        JobSupport.waitFor(picker::isFinishing);
        Intent picked = shadowOf(picker).getResultIntent();
        // The picker hands the icon screen's "url" back as "image_path", and puts the uploaded
        // file's server URL, under /files/head/, in "url".
        assertEquals(shadowOf(icons).getResultIntent().getStringExtra("url"), picked.getStringExtra("image_path"));
        String headUrl = picked.getStringExtra("url");
        assertTrue(headUrl.startsWith(server.baseUrl() + "/files/head/"));
        shadowOf(meScreen).receiveResult(toPicker, shadowOf(picker).getResultCode(), picked);
        JobSupport.waitFor(() -> headUrl.equals(AccountManager.getInstance().getUserInfo(app).headUrl));
        // The Glide request model on MainActivity's avatar view must come to include the new URL,
        // so the main screen follows the change.
        JobSupport.waitFor(() -> glideModel(main.findViewById(R.id.user_head)).contains(headUrl));

        // Name: SettingTitleActivity -> ApiUser.update.
        meScreen.findViewById(R.id.name_tv).performClick();
        // The title screen opens pre-filled with the current name. Its right navigation item
        // returns the edited text, which is forwarded to the Me screen as a result.
        Intent toTitle = next(meScreen, SettingTitleActivity.class);
        SettingTitleActivity title = Robolectric.buildActivity(SettingTitleActivity.class, toTitle).setup().get();
        EditText text = title.findViewById(R.id.edit_text);
        assertEquals("User 0007", text.getText().toString());
        text.setText("Mia Rose");
        title.findViewById(R.id.navi_right_text_item).performClick();
        shadowOf(meScreen).receiveResult(toTitle, shadowOf(title).getResultCode(), shadowOf(title).getResultIntent());
        JobSupport.waitFor(() -> "Mia Rose".equals(AccountManager.getInstance().getUserInfo(app).userName));
        assertEquals("Mia Rose", ((TextView) meScreen.findViewById(R.id.name_tv)).getText().toString());

        // The server kept both: a fresh Me screen shows them.
        AccountManager.getInstance().getUserInfo(app).userName = "stale";
        MeActivity again = Robolectric.buildActivity(MeActivity.class).setup().get();
        JobSupport.waitFor(() -> "Mia Rose".equals(((TextView) again.findViewById(R.id.name_tv)).getText().toString()));
        assertEquals(headUrl, AccountManager.getInstance().getUserInfo(app).headUrl);
        assertEquals(me.userId, AccountManager.getInstance().getUserInfo(app).userId);
    }

    @Test
    public void job8_anotherUsersProfileAndToyList() throws Exception {
        UserInfo other = JobSupport.logIn(app, "13800000081", "secret81");
        // The other user submits a toy while logged in, and the test then switches to its own
        // account to view that user's profile.
        submitToy(1, "Wand One");
        JobSupport.logIn(app, "13800000008", "secret88");

        // A profile that fails to load shows no one's name, not the signed-in user's.
        OtherUserActivity missing = Robolectric.buildActivity(OtherUserActivity.class,
                new Intent(app, OtherUserActivity.class).putExtra("userId", other.userId + 1000)).setup().get();
        // An id 1000 past the other user's is taken as unknown. The screen must show the server's
        // "User not found" toast and leave the name empty.
        JobSupport.waitFor(() -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((TextView) missing.findViewById(R.id.name_tv)).getText().toString());

        Intent intent = new Intent(app, OtherUserActivity.class).putExtra("userId", other.userId);
        OtherUserActivity profile = Robolectric.buildActivity(OtherUserActivity.class, intent).setup().get();
        TextView name = profile.findViewById(R.id.name_tv);
        JobSupport.waitFor(() -> "User 0081".equals(name.getText().toString()));

        profile.findViewById(R.id.more_btn).performClick();
        ProductListActivity toys = Robolectric.buildActivity(ProductListActivity.class,
                next(profile, ProductListActivity.class)).setup().get();
        RecyclerView list = toys.findViewById(R.id.recycle_view);
        JobSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);

        // The other user adds a toy; pulling the list down shows it.
        AccountManager.getInstance().setUser(app, other);
        submitToy(3, "Egg Three");
        View pull = toys.findViewById(R.id.swipeRefrensh);
        // The swipe layout needs a size before it reacts to touches. The drag goes from y 10 to y
        // 600, 590 pixels down, then lifts, which is expected to trigger a refresh.
        layOut(pull);
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 600, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 600, 0));
        JobSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        List<ProductInfo> items = ((ProductListAdapter) list.getAdapter()).getItems();
        // The new toy is expected second in the list, after the one submitted first.
        assertEquals("Egg Three", items.get(1).toyName);
    }

    private void submitToy(int type, String name) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("toyType", type);
        params.put("toyName", name);
        ResponseData[] reply = new ResponseData[1];
        new ApiUser(app).submitToy(params, data -> reply[0] = data);
        JobSupport.waitFor(() -> reply[0] != null);
        assertEquals(ResponseData.successCode, reply[0].code);
    }

    @Test
    public void job9_settingsAboutSignOutAndDeleteAccount() throws Exception {
        UserInfo first = JobSupport.logIn(app, "13800000009", "secret99");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        RecyclerView list = setting.findViewById(R.id.recycle_view);
        // Row order in settings is: 0 about, 1 phone, 2 email, 3 link status, 4 delete account, 5
        // footer with the sign-out button.
        assertEquals("Delete account", ((TextView) row(list, 4).findViewById(R.id.cell_title)).getText().toString());

        // About: agreement and privacy pages, then the update check opens the app store.
        tap(row(list, 0));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(setting, AboutActivity.class)).setup().get();
        RecyclerView rows = about.findViewById(R.id.recycle_view);
        String[] pages = {"/app-api/common/agreement/index.html", "/app-api/common/privacy/index.html"};
        // About rows 0 and 1 each open WebViewActivity on a server page. The loaded URL only has
        // to end with the expected path, since the host comes from the stub server.
        for (int i = 0; i < 2; i++) {
            tap(row(rows, i));
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next(about, WebViewActivity.class)).setup().get();
            String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
            assertTrue(url, url.endsWith(pages[i]));
        }
        tap(row(rows, 2));
        // Row 2 starts a VIEW intent whose market URI carries this app's package name.
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        // Sign out from the footer: back to the login form, the saved user is gone.
        row(list, 5).findViewById(R.id.sign_out_btn).performClick();
        // Both sign-out and delete ask for confirmation in a dialog; btn_agreed is the confirming
        // button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agreed).performClick();
        assertEquals(LoginActivity.class.getName(), next(setting, LoginActivity.class).getComponent().getClassName());
        assertFalse(AccountManager.getInstance().isUserLogin(app));
        assertNull(AccountManager.getInstance().getUserInfo(app));
        // Signing out must also remove the user's row from the local user database, not only clear
        // the in-memory login.
        assertNull(new UserDBHelper(app, "user_table2.db").getMyUser(first.userId));

        // A WeChat user (its row shows bound) deletes the account (row 4): the server forgets it and
        // the app signs out, so the same WeChat account comes back as a new user.
        UserInfo weChat = weChatLogin();
        AccountManager.getInstance().setUser(app, weChat);
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        RecyclerView againList = again.findViewById(R.id.recycle_view);
        // Row 3 shows the linked state only when the signed-in user came from wxLogin.
        JobSupport.waitFor(() -> "已绑定".equals(content(againList, 3)));
        tap(row(againList, 4));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agreed).performClick();
        JobSupport.waitFor(() -> !AccountManager.getInstance().isUserLogin(app));
        next(again, LoginActivity.class);
        // A second login with the same code gets a different userId, showing the server dropped
        // the deleted account.
        assertTrue(weChatLogin().userId != weChat.userId);
    }

    /**
     * The fixed code "wx-code-9" makes both logins in job 9 present the same external account. The
     * reply's data is cast to UserInfo.
     */
    private UserInfo weChatLogin() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("code", "wx-code-9");
        ResponseData[] login = new ResponseData[1];
        new ApiCommon(app).wxLogin(params, data -> login[0] = data);
        JobSupport.waitFor(() -> login[0] != null);
        return (UserInfo) login[0].data;
    }

    @Test
    public void job10_autoLoginAfterALoginAndTheFormAfterSignOut() throws Exception {
        JobSupport.logIn(app, "13800000010", "secret10");
        forgetCachedUser(); // as after the app restarts: only what was saved counts
        LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a saved login, the login screen finishes during setup and starts MainActivity
        // without showing the form.
        assertTrue(start.isFinishing());
        assertEquals(MainActivity.class.getName(), next(start, MainActivity.class).getComponent().getClassName());

        AccountManager.getInstance().signOut(app);
        forgetCachedUser();
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // After sign-out and a cleared singleton, the form stays open, shows its login button and
        // starts nothing.
        assertFalse(form.isFinishing());
        assertNotNull(form.findViewById(R.id.login_btn));
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    private static void forgetCachedUser() throws Exception {
        // Setting the private static field singleton to null by reflection drops AccountManager's
        // in-memory state, so later calls must work from what was saved.
        Field singleton = AccountManager.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    // ---------------------------------------------------------------- screen helpers

    private static Intent next(Activity from, Class<?> expected) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
        // next one started. The class-name check fails the test if a different screen was opened.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void layOut(View view) {
        // Fixed exact sizes of 1080 by 1920 give views a real size so children are created and
        // touch coordinates fall inside them.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static View row(RecyclerView list, int position) {
        layOut(list);
        // findViewHolderForAdapterPosition finds nothing for a position that has not been laid
        // out, so the list is laid out first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String content(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.cell_content)).getText().toString();
    }

    /** A finger down and up in the middle of the view, for the rows and buttons that act on touches. */
    private static void tap(View view) {
        // A width of 0 means the view has never been laid out. The whole window is measured so the
        // view gets a size and its centre is a real point, such as x = 540 for a 1080-wide view.
        if (view.getWidth() == 0) {
            View root = view.getRootView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The model of the image request Glide last put on this view. */
    private static String glideModel(View imageView) {
        // Glide stores its request in the view's tag under this id. String.valueOf turns a missing
        // tag into "null" rather than throwing, so callers' contains checks just fail until a
        // request is set.
        Object request = imageView.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        return String.valueOf(request);
    }

    /** Like JobSupport.waitFor, but lets the clock run too (delayed posts such as a screen closing after 2 s). */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds, each advancing the main looper clock by 100 ms, or 20 s of simulated
        // time. The 10 ms sleep gives background threads time to deliver server replies.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a run of 200 rounds without
        // success fails with "not done".
        assertTrue("not done", done.getAsBoolean());
    }
}
