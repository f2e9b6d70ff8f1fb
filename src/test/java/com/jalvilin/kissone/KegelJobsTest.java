package com.jalvilin.kissone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.jalvilin.kissone.apis.ApiKegl;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.blueUtils.DeviceManager;
import com.jalvilin.kissone.customViews.customViews.AnswerPickerView;
import com.jalvilin.kissone.customViews.homePages.HomeGameCell;
import com.jalvilin.kissone.customViews.homePages.HomeGamePage;
import com.jalvilin.kissone.dataModels.GameInfo;
import com.jalvilin.kissone.dataModels.KeglResultInfo;
import com.jalvilin.kissone.dataModels.KeglTrainInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.keglActivities.KeglGameActivity;
import com.jalvilin.kissone.keglActivities.KeglMakePlanActivity;
import com.jalvilin.kissone.keglActivities.KeglPlanActivity;
import com.jalvilin.kissone.keglActivities.KeglPlanedActivity;
import com.jalvilin.kissone.keglActivities.KeglPromptActivity;
import com.jalvilin.kissone.keglActivities.KeglReadyTrainActivity;
import com.jalvilin.kissone.keglActivities.KeglTrainResultActivity;
import com.jalvilin.kissone.managers.GameSettingManager;
import com.jalvilin.stubdevice.StandInToy;
import com.jalvilin.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/** Kegel training jobs (issue 13): plan, train, result — through the real screens, the stub server and the stand-in toy. */
@RunWith(RobolectricTestRunner.class)
public class KegelJobsTest {
    /**
     * Per-test state, set in setUp and released in tearDown.
     */
    private StubServer server;
    private Application app;
    private StandInToy toy;

    @Before
    public void setUp() throws Exception {
        // Clearing first means no manager or MainActivity reference from an earlier test is seen
        // by this one.
        JobSupport.resetSingletons();
        server = JobSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        JobSupport.logIn(app, "13800000013", "kegel123");
        toy = JobSupport.connectToy(app, "JY11");
        // As SearchDevicesActivity does after connecting: the game settings read the saved device name.
        DeviceManager.getInstance().saveDeviceInfo(app, BluetoothControl.getInstance().getCurrentDeviceInfo());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Without clearing, a later test could still send requests to this stopped server's
        // address.
        System.clearProperty("kissone.server");
        JobSupport.resetSingletons();
    }


    @Test
    public void noPlanYetTheQuestionnaireProposesAPlanThatIsSavedAndLeadsToTraining() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no plan on the server, tapping Kegel opens the plan intro; the second test, which
        // has a plan, lands on the ready screen instead.
        openKegelFromHome(main);
        KeglPlanActivity intro = next(main, KeglPlanActivity.class);
        intro.findViewById(R.id.ok_btn).performClick();
        KeglMakePlanActivity questions = next(intro, KeglMakePlanActivity.class);

        AnswerPickerView picker = questions.findViewById(R.id.question_picker_view);
        TextView nextBtn = questions.findViewById(R.id.next_btn);
        TextView index = questions.findViewById(R.id.page_index_tv);
        // The counter reads page/total, and the questionnaire has seven pages.
        assertEquals("1/7", index.getText().toString());
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(1992, 4, 6);
        // The birth date set just above is kept as the first page is left.
        nextBtn.performClick();
        nextBtn.performClick(); // height, weight: defaults
        nextBtn.performClick();
        // Three pages each take an answer picked through onItemSelected before Next; with these
        // answers the saved plan has keglType 1, which is checked on the server below.
        for (int answer : new int[]{1, 1, 2}) { // two votes for "burst"
            picker.onItemSelected(answer);
            nextBtn.performClick();
        }
        // Six Next clicks land on the last page, whose button reads done and whose picker shows
        // the time field.
        assertEquals("7/7", index.getText().toString());
        assertEquals(questions.getString(R.string.done), nextBtn.getText().toString());
        TimePicker time = picker.findViewById(R.id.time_picker);
        assertEquals(View.VISIBLE, time.getVisibility());
        // 07:05 is checked twice later: as the proposed screen's day time and as the trainTime the
        // server saved.
        time.setHour(7);
        time.setMinute(5);
        nextBtn.performClick();

        KeglPlanedActivity proposed = next(questions, KeglPlanedActivity.class);
        assertEquals(questions.getString(R.string.kgel_plan2_title), text(proposed, R.id.title_tv2));
        assertEquals("07:05", text(proposed, R.id.day_time_tv));
        // 56 is the plan period, shown here as the total number of days.
        assertEquals("56 days in total", text(proposed, R.id.title_tv4));
        proposed.findViewById(R.id.ok_btn).performClick();
        KeglReadyTrainActivity ready = next(proposed, KeglReadyTrainActivity.class);
        // Accepting the plan finishes the intro, questionnaire and proposal screens while
        // MainActivity stays.
        assertTrue(intro.isFinishing() && questions.isFinishing() && proposed.isFinishing());
        assertFalse(main.isFinishing());

        // The plan is read back from the server rather than from the app, so this checks what the
        // questionnaire actually saved.
        KeglTrainInfo saved = serverPlan();
        assertEquals(1, saved.keglType);
        assertEquals("07:05", saved.trainTime);
        assertEquals(56, saved.period);

        // "Last training" before any training: the result screen opens with nothing trained yet.
        ready.findViewById(R.id.my_plan_btn).performClick();
        KeglPlanedActivity plan = next(ready, KeglPlanedActivity.class);
        // The last-training button becomes visible only after the screen's load finishes, so the
        // test waits for it. With nothing trained yet, the result screen still opens and shows day
        // 0.
        JobSupport.waitFor(() -> plan.findViewById(R.id.ok_btn).getVisibility() == View.VISIBLE);
        plan.findViewById(R.id.ok_btn).performClick();
        KeglTrainResultActivity last = next(plan, KeglTrainResultActivity.class);
        assertEquals("Day 0", text(last, R.id.index_tv));
    }

    @Test
    public void withAPlanTheReadyScreenShowsTheWeekCountAndMyPlanShowsTheLatestResultAndReplans() throws Exception {
        // One submitted day with scores 100, 60 and 12 and a duration of 150 puts a result on the
        // server before the screens open.
        setPlanOnServer(2, "21:30");
        submitOnServer(100, 60, 12, 150);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openKegelFromHome(main);
        KeglReadyTrainActivity ready = next(main, KeglReadyTrainActivity.class);
        // count_tv is filled from a server reply, so it is polled; the single submission above is
        // the week's only training.
        JobSupport.waitFor(() -> text(ready, R.id.count_tv).equals("1 people trained this week"));

        ready.findViewById(R.id.my_plan_btn).performClick();
        KeglPlanedActivity plan = next(ready, KeglPlanedActivity.class);
        assertEquals(ready.getString(R.string.kgel_plan3_title), text(plan, R.id.title_tv2));
        assertEquals("21:30", text(plan, R.id.day_time_tv));
        assertEquals(ready.getString(R.string.last_train), text(plan, R.id.ok_btn_tv));
        JobSupport.waitFor(() -> plan.findViewById(R.id.ok_btn).getVisibility() == View.VISIBLE);
        plan.findViewById(R.id.ok_btn).performClick();
        // getNextStartedActivity takes the intent without building the activity, so the result
        // info can be checked exactly as it was sent.
        Intent shown = shadowOf(plan).getNextStartedActivity();
        KeglResultInfo latest = (KeglResultInfo) shown.getSerializableExtra("resultInfo");
        // 172 is 100 + 60 + 12; index 1 because this is the plan's first trained day.
        assertEquals(172, latest.getTotalScore());
        assertEquals(1, latest.index);

        // Replanning goes through a prompt screen whose ok button starts the questionnaire again.
        plan.findViewById(R.id.re_plan_btn).performClick();
        KeglPromptActivity prompt = next(plan, KeglPromptActivity.class);
        prompt.findViewById(R.id.ok_btn).performClick();
        assertEquals(KeglMakePlanActivity.class.getName(),
                shadowOf(prompt).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trainingRelaysSqueezesToThePageAndTheToyAndSubmitsTheDay() throws Exception {
        // A plan of type 0 is enough here; the game only needs some plan to train against.
        setPlanOnServer(0, "20:00");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openKegelFromHome(main);
        KeglReadyTrainActivity ready = next(main, KeglReadyTrainActivity.class);
        ready.findViewById(R.id.start_btn).performClick();
        KeglGameActivity game = next(ready, KeglGameActivity.class);
        WebView web = game.findViewById(R.id.webview);
        // The game page is served by the stub server under the configured base URL. The object
        // registered as Android is cast to KeglGameActivity, so the activity itself is the bridge.
        assertEquals(server.baseUrl() + "/kistoy/game6/", shadowOf(web).getLastLoadedUrl());
        Object bridge = shadowOf(web).getJavascriptInterface("Android");

        // After the page reports it has loaded and a second of looper time passes, the activity
        // answers with the day's train settings through submitKeglTrainData and a JSON argument.
        page(() -> ((KeglGameActivity) bridge).resLoadSuccess(""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        JobSupport.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("submitKeglTrainData"));
        assertEquals("submitKeglTrainData('{\"train1\":24,\"train2\":21,\"train3\":30}')",
                shadowOf(web).getLastEvaluatedJavascript());
        page(() -> ((KeglGameActivity) bridge).keglGameChange("train1"));
        // The navigation title follows the sub-game the page switched to.
        JobSupport.waitFor(() -> text(game, R.id.navi_title_tv).equals("Control training"));

        // A squeeze of 200 must reach the page as ADC level 4 and start the toy; a squeeze of 1000
        // must bring level 0 and stop the toy.
        squeeze(200);
        JobSupport.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("submitKeglADCLevel"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"adcLevel\":4"));
        assertTrue("the squeeze drives the toy", toyIntensity() > 0);
        squeeze(1000);
        JobSupport.waitFor(() -> shadowOf(web).getLastEvaluatedJavascript().contains("\"adcLevel\":0"));
        assertEquals("the release stops the toy", 0, toyIntensity());
        // Away mid-squeeze and back: the next squeeze drives the toy again.
        squeeze(200);
        // While the app is reported in the background, a squeeze leaves the toy at 0; once it is
        // back, the next squeeze drives the toy again.
        background(true);
        squeeze(200);
        assertEquals(0, toyIntensity());
        background(false);
        squeeze(200);
        assertTrue(toyIntensity() > 0);

        // The finished payload holds three sub-games, so the result must sum their times (60 + 45
        // + 30 = 135) and scores (90 + 50 + 20 = 160).
        page(() -> ((KeglGameActivity) bridge).keglGameFinished(
                "{\"train1\":{\"score\":90,\"time\":60},\"train2\":{\"score\":50,\"time\":45},\"train3\":{\"score\":20,\"time\":30}}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The result screen starts only after the day is submitted to the server, so the start is
        // polled instead of read at once.
        JobSupport.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent result = shadowOf(game).getNextStartedActivity();
        assertEquals(KeglTrainResultActivity.class.getName(), result.getComponent().getClassName());
        KeglResultInfo info = (KeglResultInfo) result.getSerializableExtra("resultInfo");
        assertEquals(135, info.duration);
        assertEquals(160, info.getTotalScore());
        // Both the game and the ready screen finish when the result opens, while MainActivity
        // stays.
        assertTrue(game.isFinishing() && ready.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void theResultShowsTheServersAnswerColouredAndTitledByThePlansType() throws Exception {
        setPlanOnServer(2, "08:00");
        // The result screen is built directly rather than reached through the flow, so the plan
        // read back from the server is first put into GameSettingManager for the screen to find
        // its type.
        GameSettingManager.getInstance().setTrainInfo(serverPlan());
        // Scores 60, 60 and 30 give a total of 150, and 125 s is shown as 2′5″; the server's
        // answer itself is the intent extra.
        KeglResultInfo answer = submitOnServer(60, 60, 30, 125);
        Intent intent = new Intent(app, KeglTrainResultActivity.class).putExtra("resultInfo", answer);
        Activity result = Robolectric.buildActivity(KeglTrainResultActivity.class, intent).setup().get();

        assertEquals(answer.submitTime, text(result, R.id.time_tv));
        // The first submission of a 56-day plan is day 1 and 1/56 days.
        assertEquals("Day 1", text(result, R.id.index_tv));
        assertEquals("2′5″", text(result, R.id.duration_tv));
        assertEquals("1/56 days", text(result, R.id.done_tv));
        // 150 of the endurance plan's 20*4 + 31*3 + 15 = 188 points is 79 %.
        assertEquals("B", text(result, R.id.score_level_tv));
        assertEquals("150 points", text(result, R.id.total_score_tv));
        assertEquals("60", text(result, R.id.game1_score_tv));
        assertEquals("60", text(result, R.id.game2_score_tv));
        assertEquals("30", text(result, R.id.game3_score_tv));
        assertEquals(result.getString(R.string.kgel_plan3_title), text(result, R.id.title_tv2));
        // The title and the score card take the same colour, chosen by plan type 2.
        assertEquals(Color.parseColor("#FBD825"), ((TextView) result.findViewById(R.id.title_tv2)).getCurrentTextColor());
        assertEquals(Color.parseColor("#FBD825"),
                ((MaterialCardView) result.findViewById(R.id.point_view)).getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void leavingTheGameWithinASecondOfItsPageLoadingClosesItCleanly() throws Exception {
        setPlanOnServer(0, "20:00");
        GameSettingManager.getInstance().setTrainInfo(serverPlan());
        Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF);
        // Screen-off receivers are counted before the game opens, so the later checks are relative
        // to whatever else had registered.
        int watchers = shadowOf(app).getReceiversForIntent(screenOff).size();
        GameInfo info = new GameInfo();
        info.gameId = 6;
        info.gameUrl = server.baseUrl() + "/kistoy/game6/";
        ActivityController<KeglGameActivity> game = Robolectric.buildActivity(KeglGameActivity.class,
                new Intent(app, KeglGameActivity.class).putExtra("gameInfo", info)).setup();
        Object bridge = shadowOf((WebView) game.get().findViewById(R.id.webview)).getJavascriptInterface("Android");
        // While running, the game registers exactly one more screen-off receiver.
        assertEquals(watchers + 1, shadowOf(app).getReceiversForIntent(screenOff).size());

        page(() -> ((KeglGameActivity) bridge).resLoadSuccess(""));
        // The game is torn down straight after the page reports loaded. The second of idling
        // afterwards runs anything still scheduled, and the receiver count must then be back to
        // where it started.
        game.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(watchers, shadowOf(app).getReceiversForIntent(screenOff).size());
    }

    // ------------------------------------------------------------------ helpers

    /** The home games tab: taps the Kegel game's cell (game 6) once the list has come from the server. */
    private void openKegelFromHome(MainActivity main) throws Exception {
        // The first HomeGamePage found under the window's decor view is the games tab.
        HomeGamePage page = find(main.getWindow().getDecorView(), HomeGamePage.class);
        RecyclerView list = page.findViewById(R.id.recycle_view);
        HomeGameCell[] cell = new HomeGameCell[1];
        // Polled because the game list comes from the server. Each turn scrolls to the last item,
        // then measures and lays the list out at 1080×1920 so the RecyclerView creates child views
        // to scan; cells are matched by their name text, and a later match replaces an earlier
        // one.
        JobSupport.waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                View v = list.getChildAt(i);
                if (v instanceof HomeGameCell && "Kegel Training".equals(text(v, R.id.name_tv))) {
                    cell[0] = (HomeGameCell) v;
                }
            }
            return cell[0] != null;
        });
        cell[0].findViewById(R.id.bk_container).performClick();
    }

    /**
     * Depth-first, checking v itself before its children; returns the first view of the type in
     * that order, or null if there is none.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for `from` to start an activity of the given type and brings it up. */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // peekNextStartedActivity leaves the intent queued while getNextStartedActivity removes
        // it, so each started intent is taken once and a second call on the same activity sees the
        // following start. setup() then takes the target through create, start and resume.
        JobSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns null instead of throwing when the view has no such id, so the cell scan can pass
     * over views without a name.
     */
    private static String text(View v, int id) {
        View t = v.findViewById(id);
        return t == null ? null : ((TextView) t).getText().toString();
    }

    /** Four readings from the toy (the game forwards every fourth). */
    private void squeeze(int adc) throws Exception {
        // Each reading gets 20 ms of looper time, so four readings cover 80 ms; three would not
        // reach the page.
        for (int i = 0; i < 4; i++) {
            toy.notifyAdc(adc);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The intensity of the toy's last frame, once the frames the app queued have been written. */
    private int toyIntensity() {
        // A second of looper time lets queued frames be written. Byte 6 is read unsigned, so a
        // stored -1 gives 255, and frames must not be empty or get(-1) throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        byte[] last = toy.frames.get(toy.frames.size() - 1);
        return last[6] & 0xFF;
    }

    private void background(boolean away) {
        // The app's in/out notification goes through LocalBroadcastManager, with isEnterBackground
        // true for leaving and false for coming back.
        LocalBroadcastManager.getInstance(app)
                .sendBroadcast(new Intent("kAppInOutNotification").putExtra("isEnterBackground", away));
    }

    /** Calls the page bridge the way a page does: on a thread of its own, not the main thread. */
    private static void page(Runnable call) throws Exception {
        // join makes the call finish before the test goes on; anything it posts to the main looper
        // runs only when the looper is next idled.
        Thread t = new Thread(call, "JavaBridge");
        t.start();
        t.join();
    }

    private ResponseData call(BiConsumer<ApiKegl, HttpRequestListener> request)
            throws Exception {
        // The separate done flag lets a null reply end the wait, so assertNotNull reports it
        // rather than a 10 s timeout.
        ResponseData[] reply = new ResponseData[1];
        boolean[] done = new boolean[1];
        request.accept(new ApiKegl(app), data -> {
            reply[0] = data;
            done[0] = true;
        });
        JobSupport.waitFor(() -> done[0]);
        assertNotNull(reply[0]);
        assertEquals(ResponseData.successCode, reply[0].code);
        return reply[0];
    }

    private void setPlanOnServer(int type, String time) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("keglType", type);
        params.put("trainTime", time);
        // The period is always 56 days, which the plan screens show as 56 days in total.
        params.put("period", 56);
        call((api, l) -> api.setUserPlan(params, l));
    }

    private KeglTrainInfo serverPlan() throws Exception {
        return (KeglTrainInfo) call((api, l) -> api.getUserPlan(new HashMap<>(), l)).data;
    }

    private KeglResultInfo submitOnServer(int s1, int s2, int s3, int duration) throws Exception {
        Map<String, Integer> params = new HashMap<>();
        params.put("game1Score", s1);
        params.put("game2Score", s2);
        params.put("game3Score", s3);
        params.put("duration", duration);
        // The total is always the sum of the three scores, for example 100 + 60 + 12 = 172.
        params.put("totalScore", s1 + s2 + s3);
        return (KeglResultInfo) call((api, l) -> api.submitTodayTrainInfo(params, l)).data;
    }
}
