/*
 * Drives MainActivity, GameWebActivity, MeActivity, RankingActivity, NearbyRankingActivity and
 * GameListActivity under Robolectric against a StubServer, asserting what the screens show and
 * which intents they start. setUp resets singletons, starts a new server, logs in a fixed user and
 * grants location permissions. tearDown turns back on the game entries that tests switch off,
 * resets singletons, signs out and stops the server. Server data is seeded through the app's own
 * Api classes via call, which turns a listener callback into a waited-for result. UI state is
 * reached by idling the main looper and by helpers that lay out lists and find views by type.
 */
package com.jalvilin.kissone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalvilin.kissone.adapters.HomeGameAdapter;
import com.jalvilin.kissone.adapters.HomeRankingAdapter;
import com.jalvilin.kissone.adapters.HomeWaveAdapter;
import com.jalvilin.kissone.adapters.MeUserAdapter;
import com.jalvilin.kissone.apis.ApiGame;
import com.jalvilin.kissone.apis.ApiUser;
import com.jalvilin.kissone.apis.ApiWave;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.blueUtils.DeviceManager;
import com.jalvilin.kissone.customViews.customViews.UserGameCell;
import com.jalvilin.kissone.customViews.dialogs.UpdateAlertDialog;
import com.jalvilin.kissone.customViews.homePages.GameItemView;
import com.jalvilin.kissone.customViews.homePages.HomeBannerCell;
import com.jalvilin.kissone.customViews.homePages.HomeGameCell;
import com.jalvilin.kissone.customViews.layouts.MySwipeRefreshLayout;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.GameInfo;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.managers.GameDeviceManager;
import com.jalvilin.stubdevice.StandInToy;
import com.jalvilin.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/** Home, games and rankings (issue 9), through the real screens against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * A new server for each test: it is started in setUp and stopped in tearDown.
     */
    private StubServer server;
    private Application app;
    /**
     * The account setUp logs in; its userName and userId are what the ranking and profile
     * assertions compare against.
     */
    private UserInfo user;

    @Before
    public void setUp() throws Exception {
        // State held in singletons by an earlier test is cleared before this test starts anything.
        JobSupport.resetSingletons();
        server = JobSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        user = JobSupport.logIn(app, "13800000009", "pass1234");
        // Location permissions are granted up front; the ranking test denies them again to make
        // MainActivity ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        // Tests here set gameEnable to false on these three JY11 entries; they are set back to
        // true whether the test passed or not.
        GameDeviceManager.getInstance().getGameDeviceInfo("JY11", 7).gameEnable = true;
        GameDeviceManager.getInstance().getGameDeviceInfo("JY11", 3).gameEnable = true;
        GameDeviceManager.getInstance().getGameDeviceInfo("JY11", 2).gameEnable = true;
        JobSupport.resetSingletons();
        AccountManager.getInstance().signOut(app);
        server.stop();
        // The kissone.server property is cleared after the server stops, as AppStartTest also
        // does, so no later test runs with it set.
        System.clearProperty("kissone.server");
    }

    @Test
    public void theThreeTabsLoadTheirPagesSwitchWithTheUnderlineRefreshAndLoadMore() throws Exception {
        // One 50-point play record on game 1 gives the ranking page a single entry to show.
        ResponseData played = call(l -> new ApiGame(app).submitPlayRecord(map("gameId", 1, "score", 50), l));
        assertEquals(ResponseData.successCode, played.code);
        // waveAdd needs a file to upload. One empty SQLite database, created with
        // openOrCreateDatabase, is reused for all 11 uploads.
        File db = new File(app.getCacheDir(), "wave.db");
        SQLiteDatabase.openOrCreateDatabase(db, null).close();
        // Eleven waves are added, one more than the first page holds, so load-more has exactly one
        // wave, Wave 0, left for page 2.
        for (int i = 0; i < 11; i++) {
            Map<String, String> wave = new HashMap<>();
            wave.put("modelName", "Wave " + i);
            wave.put("waveId", "w" + i);
            wave.put("lineCount", "1");
            wave.put("madaType", "1");
            ResponseData added = call(l -> new ApiWave(app).waveAdd(List.of("dbFile1"), List.of(db), wave, l));
            assertEquals(added.message, ResponseData.successCode, added.code);
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // mListViews holds the pager pages in tab order, as the indices used here show: 0 for
        // games, 1 for waves, 2 for ranking.
        HomeGameAdapter games = (HomeGameAdapter) recycler(main.mListViews.get(0)).getAdapter();
        JobSupport.waitFor(() -> games.getGroupCount() > 0);
        assertEquals(6 + 3, games.getGroupCount());

        // The underline's left margin is read before the switch, so that the move to the third tab
        // can be checked as a larger margin.
        View line = main.findViewById(R.id.segment_line);
        int gamesLine = ((ViewGroup.MarginLayoutParams) line.getLayoutParams()).leftMargin;
        main.findViewById(R.id.segment_item3).performClick();
        // settle runs the pager's smooth scroll through, so that the page index, the title colours
        // and the underline are read after it ends.
        settle(main);
        ViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(main.getColor(R.color.tab_color_h), title(main, R.id.segment_item3).getCurrentTextColor());
        assertEquals(main.getColor(R.color.tab_color), title(main, R.id.segment_item1).getCurrentTextColor());
        assertTrue(((ViewGroup.MarginLayoutParams) line.getLayoutParams()).leftMargin > gamesLine);
        HomeRankingAdapter ranking = (HomeRankingAdapter) recycler(main.mListViews.get(2)).getAdapter();
        // getDarenInfos stays null until the ranking reply is applied, so a non-null value means
        // the page has loaded.
        JobSupport.waitFor(() -> ranking.getDarenInfos() != null);
        // The only record is the 50 points seeded above. The logged-in user is therefore first
        // with 50, and the other list holds that one entry.
        assertEquals(user.userName, ranking.getDarenInfos().get(0).userName);
        assertEquals(50, ranking.getDarenInfos().get(0).score);
        assertEquals(1, ranking.getNiurenInfos().size());

        // The avatar opens the profile and leaves the chosen tab as it is.
        main.findViewById(R.id.user_head).performClick();
        assertEquals(MeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, pager.getCurrentItem());

        main.findViewById(R.id.segment_item2).performClick();
        assertEquals(1, pager.getCurrentItem());
        RecyclerView waveList = recycler(main.mListViews.get(1));
        HomeWaveAdapter waves = (HomeWaveAdapter) waveList.getAdapter();
        JobSupport.waitFor(() -> waves.getItems() != null);
        // The first page holds 10 of the 11 waves in reverse order of adding, so Wave 10 heads it.
        assertEquals(10, waves.getItems().size());
        assertEquals("Wave 10", waves.getItems().get(0).name);
        // The tile's count box is as wide as its count, leaving the row to the wave's name.
        showAll(waveList);
        View tile = waveList.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(tile.findViewById(R.id.name_tv).getWidth() > 0);
        assertEquals(tile.findViewById(R.id.count_tv).getWidth(), tile.findViewById(R.id.count_bk).getWidth());

        // Load more: the list scrolled to its end asks for page 2.
        waveList.scrollToPosition(waves.getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The listeners registered on the list, read by reflection, are each called with a
        // downward dy of 10, the call a real scroll makes. This makes the load-more check run
        // after the jump to the last row.
        for (RecyclerView.OnScrollListener l : scrollListeners(waveList)) {
            l.onScrolled(waveList, 0, 10);
        }
        // Eleven items means page 2 appended exactly the one remaining wave, and Wave 0 lands at
        // index 10.
        JobSupport.waitFor(() -> waves.getItems().size() == 11);
        assertEquals("Wave 0", waves.getItems().get(10).name);

        // Pull to refresh: back to the first page.
        MySwipeRefreshLayout pull = main.mListViews.get(1).findViewById(R.id.swipeRefrensh);
        long t = SystemClock.uptimeMillis();
        // A down event, moves to y=100 and then y=600, and an up event, each 10 ms apart, form the
        // drag. The list must then drop back to the 10 items of page 1.
        pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        pull.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 100, 0));
        pull.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 600, 0));
        pull.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 600, 0));
        JobSupport.waitFor(() -> waves.getItems().size() == 10);
    }

    @Test
    public void aClosedHomeScreenNoLongerReloadsItsGames() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        HomeGameAdapter games = (HomeGameAdapter) recycler(controller.get().mListViews.get(0)).getAdapter();
        JobSupport.waitFor(() -> games.getGroupCount() > 0);
        // The activity is taken through pause, stop and destroy before the adapter's data is
        // changed.
        controller.pause().stop().destroy();
        // The adapter is emptied by hand, so a reload from the server would put groups back and
        // fail the final assertion.
        games.updateData(new JSONObject("{\"gameList\":[],\"imgList\":[],\"userPlayRecords\":[],\"allPlayCount\":0}"));
        // This local broadcast is sent after destroy to check that the closed screen no longer
        // fetches its games on it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("kUpdateGameListNotification"));
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep leaves time for a reply to arrive off the main thread, and the second idle
        // runs any callback it posted. Zero groups after that means no reload happened.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, games.getGroupCount());
    }

    @Test
    public void theUpdateCheckAtStartOffersNothingAnOptionalOrAForcedUpdate() throws Exception {
        // With the server's default version no dialog may appear. The 300 ms sleep and the idle
        // give a late update reply room to arrive before the check.
        MainActivity none = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeGameAdapter games = (HomeGameAdapter) recycler(none.mListViews.get(0)).getAdapter();
        JobSupport.waitFor(() -> games.getGroupCount() > 0);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // With setVersion(66, 1), cancel just closes the dialog and the activity stays. With (66,
        // 2), cancel finishes the activity, and agree opens the store.
        server.setVersion(66, 1);
        MainActivity optional = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitForUpdateDialog is given the dialog shown last, so it waits for a new one rather
        // than returning the old one. Null fits the first dialog.
        UpdateAlertDialog later = waitForUpdateDialog(null);
        assertEquals("Version 66 is out.", ((TextView) later.findViewById(R.id.dialo_content)).getText().toString());
        later.findViewById(R.id.btn_cancel).performClick();
        assertFalse(later.isShowing());
        assertFalse(optional.isFinishing());

        server.setVersion(66, 2);
        MainActivity forced = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateAlertDialog cancel = waitForUpdateDialog(later);
        cancel.findViewById(R.id.btn_cancel).performClick();
        assertTrue(forced.isFinishing());

        // A second activity in the forced mode tests the other button: agreeing starts an
        // ACTION_VIEW on the market details page for this package.
        MainActivity forced2 = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateAlertDialog confirm = waitForUpdateDialog(cancel);
        confirm.findViewById(R.id.btn_agreed).performClick();
        Intent store = shadowOf(forced2).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // The activity is not finished at once after agreeing; it is finished only once 2.1 s of
        // looper time have passed.
        assertFalse(forced2.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(forced2.isFinishing());
    }

    @Test
    public void homeGamesOpenTheBannerLinkTheGameTheAddDeviceScreenOrTheMusicModes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View gamePage = main.mListViews.get(0);
        HomeGameAdapter games = (HomeGameAdapter) recycler(gamePage).getAdapter();
        JobSupport.waitFor(() -> games.getGroupCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();

        HomeBannerCell banner = find(gamePage, HomeBannerCell.class).get(0);
        ViewPager bannerPager = find(banner, ViewPager.class).get(0);
        // The banner has two pages, and after 3.6 s of looper time its pager has moved on to page
        // 1.
        assertEquals(2, bannerPager.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        assertEquals(1, bannerPager.getCurrentItem());
        // Banner pages are found by their index as a string tag. Page 0 links to
        // /pages/banner1.html.
        bannerPager.findViewWithTag("0").performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/pages/banner1.html", web.getStringExtra("webUrl"));
        // The intent is fed to a real WebViewActivity, which checks that its webUrl extra is the
        // URL the WebView loads.
        WebViewActivity news = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals(server.baseUrl() + "/pages/banner1.html",
                shadowOf((WebView) news.findViewById(R.id.webview)).getLastLoadedUrl());

        // No toy: a game cell sends the user to add one.
        View game1 = gameCell(gamePage, 1);
        game1.findViewById(R.id.bk_container).performClick();
        assertEquals(AddDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With the toy connected through MainActivity's own callback, the same cell now opens
        // GameWebActivity with game 1's id and URL.
        connectAsTheAppDoes(main);
        gameCell(gamePage, 1).findViewById(R.id.bk_container).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(GameWebActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("gameId", 0));
        assertEquals(server.baseUrl() + "/kistoy/game1/", play.getStringExtra("gameUrl"));

        // groupItem matches views on the gameId in their private gameInfo field. Game 100 opens
        // LiveMainActivity, and game 7 opens a GameWebActivity.
        groupItem(gamePage, 100).performClick();
        assertEquals(LiveMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        groupItem(gamePage, 7).performClick();
        Intent grid = shadowOf(main).getNextStartedActivity();
        assertEquals(7, grid.getIntExtra("gameId", 0));
        GameWebActivity gridGame = Robolectric.buildActivity(GameWebActivity.class, grid).setup().get();
        // After resLoadSuccess and one second of looper time, game 7's voice button is visible.
        gridGame.resLoadSuccess("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, gridGame.findViewById(R.id.voice_btn).getVisibility());
        assertEquals(server.baseUrl() + "/kistoy/grid_game4/",
                shadowOf((WebView) gridGame.findViewById(R.id.webview)).getLastLoadedUrl());

        // A toy whose config entry turns the game off (the asset has none, so one is switched off here).
        GameDeviceManager.getInstance().getGameDeviceInfo("JY11", 7).gameEnable = false;
        groupItem(gamePage, 7).performClick();
        // With gameEnable false the click starts nothing and shows the device_not_support_game
        // toast instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.device_not_support_game), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlayedGameTheToyCannotPlayShowsItsOwnDimmedArt() throws Exception {
        // A play record on game 2 puts that game in the user's played list on MeActivity.
        call(l -> new ApiGame(app).submitPlayRecord(map("gameId", 2, "score", 50), l));
        connectAsTheAppDoes(null);
        // Game 2 is turned off for JY11 after connecting. The profile cell must then use the
        // _disable art for both the background and the thumbnail.
        GameDeviceManager.getInstance().getGameDeviceInfo("JY11", 2).gameEnable = false;
        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        RecyclerView list = me.findViewById(R.id.recycle_view);
        JobSupport.waitFor(() -> ((MeUserAdapter) list.getAdapter()).getGameItems() != null);
        showAll(list);
        UserGameCell cell = find(list, UserGameCell.class).get(0);
        // getCreatedFromResId ties each background to the exact mipmap it was created from.
        assertEquals(R.mipmap.game2_bk_disable, shadowOf(cell.findViewById(R.id.bk_container).getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.game_icon2_disable, shadowOf(cell.findViewById(R.id.thumb_iv).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aWebGameDrivesTheToyTakesADCSubmitsItsScoreAndStopsWhenTheScreenGoesOff() throws Exception {
        StandInToy toy = connectAsTheAppDoes(null);
        Intent intent = new Intent(app, GameWebActivity.class);
        intent.putExtra("gameId", 1);
        intent.putExtra("gameUrl", server.baseUrl() + "/kistoy/game1/");
        ActivityController<GameWebActivity> controller = Robolectric.buildActivity(GameWebActivity.class, intent).setup();
        GameWebActivity game = controller.get();
        // Before the page loads, game 1's voice button is gone.
        assertEquals(View.GONE, game.findViewById(R.id.voice_btn).getVisibility());
        WebView webView = game.findViewById(R.id.webview);
        assertEquals(server.baseUrl() + "/kistoy/game1/", shadowOf(webView).getLastLoadedUrl());
        // The activity is registered as the page's "Android" JavaScript interface, so calls on
        // page take the same path as calls from the game page.
        GameWebActivity page = (GameWebActivity) shadowOf(webView).getJavascriptInterface("Android");
        // Opening the game raises game 1's onlineCount on the server to 1, which playCount reads
        // back through getGameList.
        JobSupport.waitFor(() -> playCount(1) == 1);

        // Type 1 and type 2 messages set how ADC readings act. After type 1, an ADC of 500 drives
        // the toy at 100 and is also passed to the page as updateADC(...). After type 2, a reading
        // of 1000 leaves the toy at 0.
        page.updateScore("{\"type\":1}");
        adc(500);
        assertEquals(100, lastLevel(toy));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("updateADC("));
        page.updateScore("{\"type\":2}");
        adc(1000);
        assertEquals(0, lastLevel(toy));

        // A type 8 message carries a speed, and 0.6 gives level 80. A drag to x 0.4, y 0.2 gives
        // 70. A release with a 200 ms duration brings the level to 0 once 250 ms have passed.
        page.updateScore("{\"type\":8,\"data\":{\"speed\":0.6}}");
        assertEquals(80, lastLevel(toy));
        page.updateGame("{\"x\":0.4,\"y\":0.2,\"isDraging\":true}");
        assertEquals(70, lastLevel(toy));
        page.updateGame("{\"x\":0,\"y\":0,\"isDraging\":false,\"duration\":200}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(0, lastLevel(toy));

        // A type 4 message submits a score. The page is later told submitPlayRecord('1'), and the
        // server's monthly entry for the user then reads 77.
        page.updateScore("{\"type\":4,\"data\":{\"score\":77}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        JobSupport.waitFor(() -> "submitPlayRecord('1')".equals(shadowOf(webView).getLastEvaluatedJavascript()));
        ResponseData own = call(l -> new ApiGame(app).getUserGameIndexNo(map("month", java.time.YearMonth.now().toString()), l));
        assertEquals(77, ((JSONObject) own.data).getInt("score"));

        // A type 3 message opens RankingActivity with isFromGame set to true.
        page.updateScore("{\"type\":3}");
        Intent rank = shadowOf(game).getNextStartedActivity();
        assertEquals(RankingActivity.class.getName(), rank.getComponent().getClassName());
        assertTrue(rank.getBooleanExtra("isFromGame", false));

        // Screen off: the page's speed no longer drives the toy.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        page.updateScore("{\"type\":8,\"data\":{\"speed\":0.6}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, lastLevel(toy));
        // ACTION_USER_PRESENT turns speed control back on, so the same 0.6 again gives 80.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        page.updateScore("{\"type\":8,\"data\":{\"speed\":0.6}}");
        assertEquals(80, lastLevel(toy));

        // The app leaves the front: pause sends exitGame, and touches now stop the toy.
        page.updateScore("{\"type\":1}");
        controller.pause().stop();
        adc(500);
        assertEquals(0, lastLevel(toy));
        // After start and resume, the server's onlineCount for game 1 goes to 2.
        controller.start().resume();
        JobSupport.waitFor(() -> playCount(1) == 2);
    }

    @Test
    public void aWebGamesPageLoadedOnItsBridgeThreadGetsItsBackPositionAndTheGameClosesCleanlyWithinASecond() throws Exception {
        connectAsTheAppDoes(null);
        Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF);
        // The receiver count for ACTION_SCREEN_OFF is recorded first. The final assertion requires
        // both games to leave it unchanged once they are destroyed.
        int watchers = shadowOf(app).getReceiversForIntent(screenOff).size();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a comma as the decimal separator
        try {
            ActivityController<GameWebActivity> one = Robolectric.buildActivity(GameWebActivity.class,
                    new Intent(app, GameWebActivity.class).putExtra("gameId", 1).putExtra("gameUrl", server.baseUrl() + "/kistoy/game1/")).setup();
            WebView webView = one.get().findViewById(R.id.webview);
            GameWebActivity page = (GameWebActivity) shadowOf(webView).getJavascriptInterface("Android");
            // resLoadSuccess is called from a thread named JavaBridge, the thread WebView uses for
            // JavaScript interface calls. It is joined before the looper runs, so any work it
            // posts to the main thread is already queued.
            Thread bridge = new Thread(() -> page.resLoadSuccess(""), "JavaBridge");
            bridge.start();
            bridge.join();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.INVISIBLE, one.get().findViewById(R.id.loading_view).getVisibility());
            // Under the German locale the position must still use dots. The regex accepts only
            // submitBackPosition('0.<digits>,0.<digits>'), since a comma as the decimal separator
            // would run into the comma between the two values.
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript(),
                    shadowOf(webView).getLastEvaluatedJavascript().matches("submitBackPosition\\('0\\.\\d+,0\\.\\d+'\\)"));
            one.pause().stop().destroy();

            // Game 4 also gets the user's name a second after loading; the player has left by then.
            ActivityController<GameWebActivity> four = Robolectric.buildActivity(GameWebActivity.class,
                    new Intent(app, GameWebActivity.class).putExtra("gameId", 4).putExtra("gameUrl", server.baseUrl() + "/kistoy/game4/")).setup();
            ((GameWebActivity) shadowOf((WebView) four.get().findViewById(R.id.webview)).getJavascriptInterface("Android")).resLoadSuccess("");
            // The game is destroyed before its one-second delay runs, and the idle after it then
            // runs that delayed work. The test fails if that work throws.
            four.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } finally {
            // The default locale is restored in finally, so later tests do not run under the
            // German locale.
            Locale.setDefault(locale);
        }
        assertEquals(watchers, shadowOf(app).getReceiversForIntent(screenOff).size());
    }

    @Test
    public void rankingsShowOwnRankTheMonthlyAndNearbyListsAndOpenAPlayersProfile() throws Exception {
        // Two other players are added. One scores 20 at 31.26,121.50, close to the fix the phone
        // reports below; the other scores 10 at 48.85,2.35, far from it.
        UserInfo near = player("13800000010", 31.26, 121.50, 20);
        player("13800000011", 48.85, 2.35, 10);
        // player() leaves the other player logged in, so the original user is set back before the
        // user's own 30-point record is seeded.
        AccountManager.getInstance().setUser(app, user);
        call(l -> new ApiGame(app).submitPlayRecord(map("gameId", 2, "score", 30), l));
        // The home screen asks for the location, and once it is allowed sends where the phone is.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The permission request MainActivity made is read back and answered by hand, granting
        // both location permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        // The simulated fix at 31.23,121.47 is near the first player only. The server's 100 km
        // list therefore holds the user and that player, giving a count of 2.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        JobSupport.waitFor(() -> nearbyCount() == 2);

        RankingActivity monthly = Robolectric.buildActivity(RankingActivity.class).setup().get();
        RecyclerView list = monthly.findViewById(R.id.recycle_view);
        // The month has three entries: 30, 20 and 10. The count box turning visible means the
        // user's own rank has also loaded.
        JobSupport.waitFor(() -> list.getAdapter().getItemCount() == 3 && monthly.findViewById(R.id.count_container).getVisibility() == View.VISIBLE);
        assertEquals(user.userName, ((TextView) monthly.findViewById(R.id.user_name_tv)).getText().toString());
        // The user leads the month with 30, so the rank text ends in 1 and the count shows "  30"
        // with two leading spaces.
        assertEquals(monthly.getString(R.string.current_rangking_no) + 1, ((TextView) monthly.findViewById(R.id.tag_tv)).getText().toString());
        assertEquals("  30", ((TextView) monthly.findViewById(R.id.count_tag_tv)).getText().toString());
        showAll(list);
        // Row 0 is the user's own entry, so its avatar opens OtherUserActivity with the user's id.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.user_head).performClick();
        Intent profile = shadowOf(monthly).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(user.userId, profile.getLongExtra("userId", 0));
        monthly.findViewById(R.id.ok_btn).performClick();
        assertEquals(GameListActivity.class.getName(), shadowOf(monthly).getNextStartedActivity().getComponent().getClassName());

        assertEquals(View.VISIBLE, monthly.findViewById(R.id.navi_right_item).getVisibility());
        monthly.findViewById(R.id.navi_right_item).performClick();
        Intent opened = shadowOf(monthly).getNextStartedActivity();
        assertEquals(NearbyRankingActivity.class.getName(), opened.getComponent().getClassName());
        NearbyRankingActivity nearby = Robolectric.buildActivity(NearbyRankingActivity.class, opened).setup().get();
        RecyclerView nearList = nearby.findViewById(R.id.recycle_view);
        JobSupport.waitFor(() -> nearList.getAdapter().getItemCount() == 2);
        showAll(nearList);
        // Row 1 of the nearby list is the 20-point player close by; the far player is outside the
        // 100 km range.
        assertEquals(near.userName, ((TextView) nearList.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.user_name_tv)).getText().toString());
        assertEquals("  30", ((TextView) nearby.findViewById(R.id.count_tag_tv)).getText().toString());
        assertEquals(View.GONE, nearby.findViewById(R.id.empty_tv).getVisibility());

        // Back on the home screen's third tab, the first avatar in the SuperManCell grid also
        // opens the leading user's profile.
        main.findViewById(R.id.segment_item3).performClick();
        HomeRankingAdapter top = (HomeRankingAdapter) recycler(main.mListViews.get(2)).getAdapter();
        JobSupport.waitFor(() -> top.getNiurenInfos() != null);
        shadowOf(Looper.getMainLooper()).idle();
        View niuren = find(main.mListViews.get(2), com.jalvilin.kissone.customViews.homePages.SuperManCell.class).get(0);
        RecyclerView grid = find(niuren, RecyclerView.class).get(0);
        showAll(grid);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.user_head).performClick();
        Intent topProfile = shadowOf(main).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), topProfile.getComponent().getClassName());
        assertEquals(user.userId, topProfile.getLongExtra("userId", 0));
    }

    @Test
    public void theGameListShowsOnlyTheGamesTheToyCanPlay() throws Exception {
        connectAsTheAppDoes(null);
        // game_device_config.json enables every game on every toy: one entry is turned off here, as a config line would.
        GameDeviceManager.getInstance().getGameDeviceInfo("JY11", 3).gameEnable = false;
        GameListActivity screen = Robolectric.buildActivity(GameListActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycle_view);
        JobSupport.waitFor(() -> list.getAdapter().getItemCount() > 0);
        // With game 3 switched off for JY11, the list holds 5 entries.
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void enteringAndLeavingTheAppIsReportedToTheServer() throws Exception {
        // The server's isOnline flag for the user starts at 0. It turns 1 while the home screen is
        // in front, 0 after pause and stop, and 1 again after resume.
        assertEquals(0, online());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        JobSupport.waitFor(() -> online() == 1);
        controller.pause().stop();
        JobSupport.waitFor(() -> online() == 0);
        controller.start().resume();
        JobSupport.waitFor(() -> online() == 1);
    }

    // ------------------------------------------------------------------ helpers


    private static Map<String, Object> map(Object... kv) {
        // Pairs alternating arguments into a map; each key must be a String. For example,
        // map("gameId", 1, "score", 50) gives {gameId=1, score=50}. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Hands the request a listener that stores the reply, then waits for it. The one-element
     * arrays let the lambda write into locals of the enclosing method.
     */
    private static ResponseData call(Consumer<HttpRequestListener> api) throws Exception {
        ResponseData[] reply = new ResponseData[1];
        // A separate done flag lets a null reply still end the wait, after which assertNotNull
        // fails instead of waiting on.
        boolean[] done = new boolean[1];
        api.accept(data -> {
            reply[0] = data;
            done[0] = true;
        });
        JobSupport.waitFor(() -> done[0]);
        assertNotNull(reply[0]);
        return reply[0];
    }

    /** The toy as SearchDevicesActivity leaves it, and MainActivity's connect callback (saved device marked connected). */
    private StandInToy connectAsTheAppDoes(MainActivity main) throws Exception {
        StandInToy toy = JobSupport.connectToy(app, "JY11");
        DeviceManager.getInstance().saveDeviceInfo(app, BluetoothControl.getInstance().getCurrentDeviceInfo());
        // Without an activity, the connected flag is set directly. With one,
        // connectedDeviceWithState(true, 0) is called and the looper idled so the screen's own
        // handling runs.
        if (main == null) {
            BluetoothControl.getInstance().getCurrentDeviceInfo().isConnected = true;
        } else {
            main.connectedDeviceWithState(true, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return toy;
    }

    /** Another player, logged in for a moment, who scores in a game at lat/lon. */
    private UserInfo player(String phone, double lat, double lon, int score) throws Exception {
        UserInfo other = JobSupport.logIn(app, phone, "pass1234");
        // The coordinates are sent as strings, for example "31.26".
        call(l -> new ApiUser(app).update(map("latitude", "" + lat, "longitude", "" + lon), l));
        call(l -> new ApiGame(app).submitPlayRecord(map("gameId", 2, "score", score), l));
        return other;
    }

    /** How many players the server ranks within 100 km of the logged-in user. */
    private int nearbyCount() {
        // Checked exceptions are wrapped in AssertionError so the method can be used inside a
        // waitFor condition.
        try {
            ResponseData r = call(l -> new ApiUser(app).getPlaySortList(map("month", java.time.YearMonth.now().toString(), "distance", 100), l));
            return ((List<?>) r.data).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads isOnline from the user object in getUserInfo's reply for the logged-in user; wrapped
     * like nearbyCount.
     */
    private int online() {
        try {
            ResponseData r = call(l -> new ApiUser(app).getUserInfo(map("userId", user.userId), l));
            return ((JSONObject) r.data).getJSONObject("user").getInt("isOnline");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private int playCount(int gameId) {
        try {
            ResponseData r = call(l -> new ApiGame(app).getGameList(new HashMap<>(), l));
            // Returns the matching game's onlineCount, or -1 if the list lacks the game, so a
            // missing game never meets the counts waited for.
            for (GameInfo g : (List<GameInfo>) r.data) if (g.gameId == gameId) return g.onlineCount;
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void adc(int value) {
        // Sends the reading as a local kUpdateADCNotification broadcast, then idles the looper so
        // receivers run before the caller checks the toy.
        Intent intent = new Intent("kUpdateADCNotification");
        intent.putExtra("adc", value);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Intensity byte of the toy's last frame (shake toys: 0 stop, 50..100 on). */
    private static int lastLevel(StandInToy toy) {
        // Idles first so frames queued by the last action have been sent before the last one is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return toy.frames.get(toy.frames.size() - 1)[6];
    }

    private static UpdateAlertDialog waitForUpdateDialog(Dialog previous) throws InterruptedException {
        // The identity check against previous skips a dialog already returned. The latest dialog
        // is read again after the wait.
        JobSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateAlertDialog && ShadowDialog.getLatestDialog() != previous);
        return (UpdateAlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Lets the pager's smooth scroll run, drawing frames as the screen would. */
    private static void settle(MainActivity main) {
        // Runs 50 steps of 20 ms, one second in all. Each step draws the decor view into a 1x1
        // bitmap, since a ViewPager's smooth scroll advances in computeScroll during drawing.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    private static TextView title(MainActivity main, int itemId) {
        // The tab's title is the first child of the segment item view.
        return (TextView) ((ViewGroup) main.findViewById(itemId)).getChildAt(0);
    }

    private static RecyclerView recycler(View page) {
        return page.findViewById(R.id.recycle_view);
    }

    private static View gameCell(View gamePage, int gameId) throws Exception {
        // Lays the list out first so the cells are bound, then matches on each cell's private
        // gameInfo field. Throws AssertionError if no cell holds the id.
        showAll(recycler(gamePage));
        for (HomeGameCell cell : find(gamePage, HomeGameCell.class)) {
            if (((GameInfo) field(cell, "gameInfo")).gameId == gameId) return cell;
        }
        throw new AssertionError("no cell for game " + gameId);
    }

    private static View groupItem(View gamePage, int gameId) throws Exception {
        showAll(recycler(gamePage));
        for (GameItemView item : find(gamePage, GameItemView.class)) {
            if (((GameInfo) field(item, "gameInfo")).gameId == gameId) return item;
        }
        throw new AssertionError("no group item for game " + gameId);
    }

    /** Lays the list out tall enough to hold every row, as if scrolled through. */
    private static void showAll(RecyclerView list) {
        // The list is measured at exactly 1000 x 20000 px, so it binds far more rows than a phone
        // screen would show.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @SuppressWarnings("unchecked")
    private static List<RecyclerView.OnScrollListener> scrollListeners(RecyclerView rv) throws Exception {
        // Reads RecyclerView's private mScrollListeners list and copies it, so a listener that
        // adds or removes listeners while being called does not change the list being looped over.
        Field f = RecyclerView.class.getDeclaredField("mScrollListeners");
        f.setAccessible(true);
        return new ArrayList<>((List<RecyclerView.OnScrollListener>) f.get(rv));
    }

    private static <T> List<T> find(View root, Class<T> type) {
        // Searches the tree depth-first, root included, in child order, and returns every match,
        // nested ones too.
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(find(g.getChildAt(i), type));
        }
        return out;
    }
}
