/*
 * Drives the Api classes over real HTTP requests to a StubServer that is started fresh for every
 * test. The shared AccountManager is signed out in setUp, so no token carries from one test into
 * the next. The helper call hands a request a listener that stores its reply, and await turns the
 * main looper until that reply arrives. Using these helpers, the tests cover login, query
 * parameters, a wave upload with its download, and a song search with its download.
 */
package com.jalvilin.kissone.apis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.jalvilin.kissone.ArcoMusic.ApiArcoMusic;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.Song;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.dataModels.WaveInfo;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.tools.AES256Util;
import com.jalvilin.matetpms.tools.OkHttpDownloader;
import com.jalvilin.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** The Api classes against the stub server, reached through the kissone.server setting. */
@RunWith(RobolectricTestRunner.class)
public class ApiNetworkTest {
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // The property is set before any Api object is built in a test.
        System.setProperty("kissone.server", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // AccountManager is a singleton that outlives each test, so it is reset here.
        AccountManager.getInstance().signOut(app);
    }

    @After
    public void tearDown() {
        // Clearing the property stops later tests from pointing at this stopped server.
        System.clearProperty("kissone.server");
        server.stop();
    }

    /** Waits (main looper turning) until box is filled, at most 10 s. */
    private static <T> T await(AtomicReference<T> box) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (box.get() == null && System.currentTimeMillis() < end) {
            // Idling runs the tasks queued on the main looper, so a callback posted there can fill
            // box. The sleep gives background threads time to finish the request.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A reply that never comes fails the test with this message instead of returning null.
        assertNotNull("no answer within 10 s", box.get());
        return box.get();
    }

    private static ResponseData call(Consumer<HttpRequestListener> request) throws InterruptedException {
        // The reply is wrapped in an array, so the box is filled even when the ResponseData itself
        // is null. For example, at the end of the last test call returns null instead of timing
        // out.
        AtomicReference<Object[]> box = new AtomicReference<>();
        request.accept(data -> box.set(new Object[] {data}));
        return (ResponseData) await(box)[0];
    }

    private UserInfo registerAndLogIn(String phone, String password) throws InterruptedException {
        Map<String, Object> options = new HashMap<>();
        // Phone and password go through AES256Util before they are sent, while userName and sex
        // are sent as they are.
        options.put("password", AES256Util.encode(password));
        options.put("phone", AES256Util.encode(phone));
        options.put("userName", "Mia");
        options.put("sex", 2);
        // Registration must succeed before the login with the same credentials.
        assertEquals(ResponseData.successCode, call(l -> new ApiCommon(app).registerUser(options, l)).code);
        Map<String, String> params = new HashMap<>();
        params.put("password", AES256Util.encode(password));
        params.put("phone", AES256Util.encode(phone));
        ResponseData login = call(l -> new ApiCommon(app).commonLogin(params, l));
        assertEquals(ResponseData.successCode, login.code);
        return (UserInfo) login.data;
    }

    @Test
    public void loginWithTheRightPasswordGivesTheUserAndTheWrongOneTheServersMessage() throws Exception {
        UserInfo user = registerAndLogIn("13800001111", "secret1");
        assertTrue(user.userId > 0);
        assertTrue(user.token.length() > 0);

        Map<String, String> wrong = new HashMap<>();
        wrong.put("password", AES256Util.encode("nope"));
        wrong.put("phone", AES256Util.encode("13800001111"));
        ResponseData refused = call(l -> new ApiCommon(app).commonLogin(wrong, l));
        assertTrue(refused.code != ResponseData.successCode);
        // The server's own message text is handed through unchanged in ResponseData.message.
        assertEquals("Wrong password", refused.message);
        assertNull(refused.data);

        // Calls that need the user carry the signed-in user's token in the base headers.
        assertEquals(401, call(l -> new ApiUser(app).enterApp(new HashMap(), l)).code);
        // Once the user is set, each new ApiUser call carries this user's token. The earlier call
        // without it got 401.
        AccountManager.getInstance().setUser(app, user);
        ResponseData entered = call(l -> new ApiUser(app).enterApp(new HashMap(), l));
        assertEquals(ResponseData.successCode, entered.code);
        // A successful enterApp call still has no payload.
        assertNull(entered.data);
    }

    @Test
    public void getRequestsSendTheirParametersInTheQuery() throws Exception {
        Map<String, String> page = new HashMap<>();
        page.put("pageNum", "2");
        // These replies are ignored. Only the server's record of each request's query is checked.
        call(l -> new ApiCommon(app).getHomeData(page, l));
        call(l -> new ApiCommon(app).getAndroidVersionInfo(page, l));
        call(l -> new ApiGame(app).getGameList(page, l));
        call(l -> new ApiKegl(app).getUserPlan(page, l));
        call(l -> new ApiKegl(app).getLastestTrainInfo(page, l));
        call(l -> new ApiKegl(app).getWeekPlayUserCount(page, l));
        for (String api : new String[] {"common/getHomeData", "common/getAndroidVersionInfo", "game/list",
                "kegl/getUserPlan", "kegl/getLastestTrainInfo", "kegl/getWeekPlayUserCount"}) {
            // lastQuery is looked up by API path. An exact match with "pageNum=2" means no other
            // parameters were added to the query.
            assertEquals(api, "pageNum=2", server.lastQuery(api));
        }
    }

    @Test
    public void anUploadedWaveIsListedAndItsFileDownloads() throws Exception {
        AccountManager.getInstance().setUser(app, registerAndLogIn("13800002222", "secret2"));
        File db = new File(app.getCacheDir(), "w1_wave1.db");
        SQLiteDatabase sqlite = SQLiteDatabase.openOrCreateDatabase(db, null);
        // A real SQLite file with one row is built, so the download below has actual bytes to
        // compare.
        sqlite.execSQL("create table shape_table(id integer primary key autoincrement, shape_id integer, shape_index integer, timeStamp integer)");
        sqlite.execSQL("insert into shape_table(shape_id, shape_index, timeStamp) values (3, 0, 100)");
        sqlite.close();

        Map<String, String> wave = new HashMap<>();
        wave.put("modelName", "Tide");
        wave.put("modelLength", "0");
        wave.put("lineCount", "1");
        wave.put("waveId", "w1");
        // The name "dbFile1" at index 0 goes with the file at index 0.
        ResponseData added = call(l -> new ApiWave(app).waveAdd(Arrays.asList("dbFile1"), Arrays.asList(db), wave, l));
        assertEquals(ResponseData.successCode, added.code);

        Map<String, Object> page = new HashMap<>();
        page.put("pageNum", 1);
        page.put("pageSize", 10);
        ResponseData listed = call(l -> new ApiWave(app).getWaveList(page, l));
        assertEquals(ResponseData.successCode, listed.code);
        // The total is 1 because each test gets an empty new server holding only this upload.
        assertEquals(1, listed.total);
        WaveInfo info = ((List<WaveInfo>) listed.data).get(0);
        assertEquals("Tide", info.name);

        File copy = new File(app.getCacheDir(), "copy.db");
        AtomicReference<String> result = new AtomicReference<>();
        WaveFileDownloader downloader = new WaveFileDownloader(app);
        downloader.listener = new WaveFileDownloader.WaveFileDownloaderListener() {
            @Override
            public void donwloadFinished(String url, String path) {
                // The text records whether the callback ran on the main thread, and the test
                // expects true.
                result.set("finished on main " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void donwloadFailed(String error) {
                result.set("failed");
            }
        };
        downloader.startDownload(info.dbFileUrl1, copy.getPath());
        assertEquals("finished on main true", await(result));
        // The downloaded copy must match the uploaded file byte for byte.
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(copy.toPath()));

        // Clearing the box makes await wait for the next result instead of returning the old one.
        result.set(null);
        // An empty URL and path must reach donwloadFailed.
        downloader.startDownload("", "");
        assertEquals("failed", await(result));
    }

    @Test
    public void aSongFoundBySearchIsFetchedByItsUrl() throws Exception {
        ApiArcoMusic music = new ApiArcoMusic(app);
        Map<String, String> search = new HashMap<>();
        search.put("name", "blue");
        List<Song> songs = (List<Song>) call(l -> music.search(search, l)).data;
        // The stub server returns two songs for the name "blue".
        assertEquals(2, songs.size());

        Map<String, String> id = new HashMap<>();
        id.put("id", songs.get(0).songId);
        // The URL returned here is downloaded with OkHttpDownloader, not through the Api classes.
        String url = (String) call(l -> music.getURL(id, l)).data;

        File file = new File(app.getCacheDir(), "song.wav");
        AtomicReference<String> result = new AtomicReference<>();
        new OkHttpDownloader().download(url, file, new OkHttpDownloader.ProgressListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess(File done) {
                result.set("ok");
            }

            @Override
            public void onFailure(String error) {
                result.set("failed " + error);
            }
        }, false);
        assertEquals("ok", await(result));
        // The file must be longer than a 44-byte canonical WAV header, so it holds audio data.
        assertTrue(file.length() > 44);

        id.put("id", "999");
        // For an unknown id, the listener gets a null ResponseData and not one with an error code.
        assertNull(call(l -> music.getURL(id, l)));
    }
}
