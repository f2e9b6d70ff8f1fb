package com.jalvilin.kissone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.Utils;
import com.jalvilin.kissone.customViews.customViews.MusicModelCell;
import com.jalvilin.kissone.customViews.customViews.actionsheet.ActionSheetCell;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.RecordInfo;
import com.jalvilin.kissone.dataModels.Song;
import com.jalvilin.kissone.dbHelper.RecordDataHelper;
import com.jalvilin.kissone.dbHelper.SongDataHelper;
import com.jalvilin.kissone.managers.MusicPlayerManager;
import com.jalvilin.stubdevice.StandInToy;
import com.jalvilin.stubserver.StubServer;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Music, sound and motion modes (issue 12): LiveMainActivity's three modes, ending at the stand-in toy, the databases and files. */
@RunWith(RobolectricTestRunner.class)
public class MusicJobsTest {

    /** The microphone: MediaRecorder's loudness (getMaxAmplitude) is what the test says it is. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static, so every recorder of the test reads the same value and the value stays from one
         * test to the next; each test using this shadow sets it before the screen reads it.
         */
        static int amplitude;

        @Implementation
        protected int getMaxAmplitude() {
            return amplitude;
        }
    }

    private StubServer server;
    private Application app;
    private StandInToy toy;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Library state that outlives a test: utilcode's Application and the gallery's double-tap guard.
        Utils.init(app);
        // The last click time is set a million milliseconds in the past, so the first gallery tap
        // of a test is never taken as a double tap of an earlier one.
        Field lastTap = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastTap.setAccessible(true);
        lastTap.set(null, -1000000L);
        JobSupport.logIn(app, "13800000012", "music123");
        toy = JobSupport.connectToy(app, "JY11");
        // Every song or recording the player opens is a 3 s clip to the MediaPlayer shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() throws Exception {
        // Signing out first means the next test's logIn starts without this account.
        AccountManager.getInstance().signOut(app);
        // Resetting SelectorProviders drops the gallery config, including the result listener that
        // pickFromGallery calls.
        SelectorProviders.getInstance().reset();
        // Let utilcode find the next test's Application itself.
        Field utilsApp = Utils.class.getDeclaredField("sApp");
        utilsApp.setAccessible(true);
        utilsApp.set(null, null);
        server.stop();
        System.clearProperty("kissone.server");
        // Dropping MusicPlayerManager's instance means the next test gets its own player and
        // visualizer instead of this test's.
        Field singleton = MusicPlayerManager.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    @Config(shadows = Microphone.class)
    public void discoMicLoudnessDrivesTheToyAtTheChosenLevelUntilLeft() throws Exception {
        // openMode(0) only returns the intent; the disco screen is then built from it.
        Intent open = openMode(0);
        ActivityController<DiscoActivity> controller = Robolectric.buildActivity(DiscoActivity.class, open).setup();
        DiscoActivity disco = controller.get();
        // The screen asks for the microphone as it comes up, so the request is answered only after
        // setup.
        allowMicrophone();

        // 10000 peak → 60 dB: a third of the 50..80 dB span, times 1.4 at level 4 → 46 → 73 on the JY11's 50..100 scale.
        Microphone.amplitude = 10000;
        assertEquals(73, nextMada());
        // Mode 7 raises the toy to 83 at the same loudness; reduce steps back to mode 6 and 81,
        // and an amplitude of 5 counts as silence and gives 0.
        disco.findViewById(R.id.model7).performClick();
        TextView name = disco.findViewById(R.id.model_name);
        assertEquals(disco.getString(R.string.model7), name.getText().toString());
        assertEquals(83, nextMada());
        disco.findViewById(R.id.reduceIv).performClick();
        assertEquals(disco.getString(R.string.model6), name.getText().toString());
        assertEquals(81, nextMada());
        Microphone.amplitude = 5; // silence
        assertEquals(0, nextMada());
        Microphone.amplitude = 10000;
        disco.findViewById(R.id.model_suiji).performClick();
        assertEquals(disco.getString(R.string.mode_suiji), name.getText().toString());
        // In random mode the level must land between the lowest and highest values seen above, 73
        // and 83.
        int random = nextMada();
        assertTrue(random >= 73 && random <= 83);

        disco.findViewById(R.id.playIv).performClick(); // pause: the toy stops, nothing more is sent
        // After a second the last frame sent is 0, and during the next second no frame at all is
        // sent.
        idle(1000);
        int paused = toy.frames.size();
        assertEquals(0, toy.frames.get(paused - 1)[6]);
        idle(1000);
        assertEquals(paused, toy.frames.size());
        disco.findViewById(R.id.playIv).performClick();
        assertTrue(nextMada() > 0);

        // Leaving the screen also ends with a 0 frame, and no frames follow.
        controller.pause().stop().destroy();
        idle(1000);
        int left = toy.frames.size();
        assertEquals(0, toy.frames.get(left - 1)[6]);
        idle(1000);
        assertEquals(left, toy.frames.size());
    }

    @Test
    public void listenHubShowsFirstSongsAndRecordingsTakesAGalleryHeaderAndLinksOn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Two songs are added through the media store and one through the song database, giving
        // the hub three songs.
        deviceSongs(new Object[]{"Dawn.mp3", 180000, "/sdcard/Music/Dawn.mp3", 1700000000L, "Lina Park"},
                new Object[]{"Dusk.mp3", 200000, "/sdcard/Music/Dusk.mp3", 1700000100L, "Kai Mori"});
        Song saved = new Song();
        saved.id = 1001;
        saved.name = "Morning Light";
        saved.singer = "Ava Stone";
        saved.path = "/sdcard/Music/Morning.wav";
        new SongDataHelper(app, "songs_table.db").insert(saved);
        // Seven recordings go into the record database; the hub's list holds six items.
        for (int i = 1; i <= 7; i++) {
            RecordInfo record = new RecordInfo();
            record.name = "Voice " + i;
            record.path = "/sdcard/rec" + i + ".m4a";
            record.duration = 1000L * i;
            new RecordDataHelper(app, "record_table.db").insert(record);
        }

        Intent open = openMode(1);
        ActivityController<MusicModelActivity> hubScreen = Robolectric.buildActivity(MusicModelActivity.class, open).setup();
        MusicModelActivity hub = hubScreen.get();
        assertEquals("Dawn.mp3", text(hub, R.id.music_name));
        // The second text of a song cell shows the artist.
        assertEquals("Lina Park", text(hub, R.id.music_duration));
        assertEquals("Dusk.mp3", text(hub, R.id.music_name2));
        assertEquals("Morning Light", text(hub, R.id.music_name3));
        RecyclerView records = hub.findViewById(R.id.myRecordRv);
        assertEquals(6, records.getAdapter().getItemCount());

        // Header: "update cover" in the sheet → the gallery hands back a picture → saved through FileCache.
        hub.findViewById(R.id.navi_right_item).performClick();
        idle(100);
        // The action-sheet cell tagged "0" is pressed with real touch events, and a second of
        // looper time lets the gallery open.
        tap(findCell(hub.getWindow().getDecorView(), "0"));
        idle(1000);
        pickFromGallery(picture());
        // The header path is stored in the musicmodelimg preferences under musicModelHeadIv, and
        // the file there must not be empty.
        String header = app.getSharedPreferences("musicmodelimg", Activity.MODE_PRIVATE).getString("musicModelHeadIv", "");
        assertTrue(header, new File(header).length() > 0);

        hub.findViewById(R.id.cell_container).performClick();
        Intent play = shadowOf(hub).getNextStartedActivity();
        assertEquals(MusicPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Dawn.mp3", ((Song) play.getSerializableExtra("song")).name);
        // The player gets the whole song list: two device songs plus the saved one.
        assertEquals(3, ((List<?>) play.getSerializableExtra("songList")).size());
        // Laying the list out at 900×900 makes it create child views; the second one is clicked,
        // and the recording sent must be element 1 of the list sent with it.
        records.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        records.layout(0, 0, 900, 900);
        records.getChildAt(1).performClick();
        Intent listen = shadowOf(hub).getNextStartedActivity();
        assertEquals(AudioPlayActivity.class.getName(), listen.getComponent().getClassName());
        assertEquals(((RecordInfo) listen.getSerializableExtra("recordInfo")).name,
                ((RecordInfo) ((List<?>) listen.getSerializableExtra("recordList")).get(1)).name);
        hub.findViewById(R.id.myMusicTv).performClick();
        assertEquals(MusicActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        hub.findViewById(R.id.recordMoreTv).performClick();
        assertEquals(RecordListActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

        // Down to one song (the phone's songs no longer readable): the second and third cells go.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // pause and resume make the hub read its songs again, now with only the saved one
        // readable.
        hubScreen.pause().resume();
        assertEquals("Morning Light", text(hub, R.id.music_name));
        assertEquals(View.GONE, hub.findViewById(R.id.cell_container2).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.cell_container3).getVisibility());

        // Its last song deleted: only the "no music" text shows.
        new SongDataHelper(app, "songs_table.db").deleteSong(saved);
        // With the last song deleted from the database as well, the song cells hide and the
        // no-music text shows.
        hubScreen.pause().resume();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.noMusicData).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.cell_container).getVisibility());
    }

    @Test
    public void myMusicListsDeviceAndSavedSongsDeletesAndPlays() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        deviceSongs(new Object[]{"Dawn.mp3", 180000, "/sdcard/Music/Dawn.mp3", 1700000000L, "Lina Park"});
        // An empty file backs the saved song, so the test can check that deleting the song removes
        // the file too.
        File file = new File(app.getFilesDir(), "Ava Stone-Morning Light.wav");
        new FileOutputStream(file).close();
        Song saved = new Song();
        saved.id = 1001;
        saved.name = "Morning Light";
        saved.singer = "Ava Stone";
        saved.path = file.getAbsolutePath();
        new SongDataHelper(app, "songs_table.db").insert(saved);

        MusicActivity music = Robolectric.buildActivity(MusicActivity.class).setup().get();
        RecyclerView list = music.findViewById(R.id.musicRv);
        // The device song comes first, the saved song second.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Dawn.mp3", text(list.getChildAt(0), R.id.music_name));
        assertEquals("Lina Park", text(list.getChildAt(0), R.id.music_singer));
        assertEquals("Morning Light", text(list.getChildAt(1), R.id.music_name));

        // The more button opens a pop-up menu, and choosing delete must remove the file, the
        // database row and the list item.
        list.getChildAt(1).findViewById(R.id.moreRl).performClick();
        choose(R.id.cell_menu_delete);
        assertFalse(file.exists());
        assertTrue(new SongDataHelper(app, "songs_table.db").getAllItems().isEmpty());
        assertEquals(1, list.getAdapter().getItemCount());

        idle(10);
        // The cell is tapped with real touch events rather than performClick.
        tap(list.getChildAt(0).findViewById(R.id.cell_container));
        Intent play = shadowOf(music).getNextStartedActivity();
        assertEquals(MusicPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Dawn.mp3", ((Song) play.getSerializableExtra("song")).name);
    }

    @Test
    public void onlineSearchPagesByTenDownloadsThePickedSongAndAddsItToMyMusic() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        MusicActivity music = Robolectric.buildActivity(MusicActivity.class).setup().get();
        ((com.jalvilin.kissone.customViews.customViews.CustomNavigationBar) music.findViewById(R.id.navi_bar)).getTitleView().performClick();
        // Tapping the navigation title starts the search screen, whose intent is used to build it.
        Intent open = shadowOf(music).getNextStartedActivity();
        ActivityController<SearchMusicActivity> controller = Robolectric.buildActivity(SearchMusicActivity.class, open).setup();
        SearchMusicActivity search = controller.get();

        ((EditText) search.findViewById(R.id.edit_text)).setText("e"); // 11 of the server's songs
        search.findViewById(R.id.search_button).performClick();
        RecyclerView list = search.findViewById(R.id.recycle_view);
        // items stays null until the first reply arrives.
        JobSupport.waitFor(() -> search.items != null);
        assertEquals(10, search.items.size());
        String online = System.getProperty("kissone.server");
        System.setProperty("kissone.server", "http://127.0.0.1:1"); // a load-more that fails keeps its page
        // 300 ms of real time lets the request to the refused port fail on its thread, and the
        // idle delivers the failure; then the real address is restored.
        search.onLoadMore();
        Thread.sleep(300);
        idle(10);
        System.setProperty("kissone.server", online);
        search.onLoadMore();
        // 11 is the first page of ten plus one; a lost or doubled page would give a different
        // count.
        JobSupport.waitFor(() -> search.items.size() != 10);
        assertEquals(11, search.items.size());
        assertEquals("Ocean Song", search.items.get(10).name);

        idle(10);
        // Picking a result downloads the song, and the search screen finishes only after that, so
        // its finishing is polled.
        tap(list.getChildAt(0).findViewById(R.id.cell_container));
        JobSupport.waitFor(search::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        // The search screen's result is handed to MusicActivity as if it had returned from the
        // search.
        shadowOf(music).receiveResult(open, Activity.RESULT_OK, result);
        Song added = new SongDataHelper(app, "songs_table.db").getAllItems().get(0);
        assertEquals("Morning Light", added.name);
        assertEquals("Ava Stone", added.singer);
        byte[] head = new byte[4];
        try (RandomAccessFile wav = new RandomAccessFile(added.path, "r")) {
            wav.readFully(head);
        }
        // The downloaded file must start with the four bytes RIFF, as a WAV file does.
        assertEquals("RIFF", new String(head, "US-ASCII"));
        RecyclerView mine = music.findViewById(R.id.musicRv);
        assertEquals(1, mine.getAdapter().getItemCount());
        // The downloaded file is removed so it does not outlive the test.
        new File(added.path).delete();
    }

    @Test
    public void musicPlayerDrivesTheToyByLoudnessAndFollowsTheControls() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ArrayList<Song> songs = threeSongs();
        ShadowChoreographer.setPaused(true); // frames only as the clock moves (the record spins for ever)
        Intent open = new Intent(app, MusicPlayActivity.class).putExtra("song", songs.get(0)).putExtra("songList", songs);
        ActivityController<MusicPlayActivity> controller = Robolectric.buildActivity(MusicPlayActivity.class, open).setup();
        MusicPlayActivity player = controller.get();
        idle(10);
        // Ten milliseconds after the screen comes up, the first song is already playing.
        assertTrue(MusicPlayerManager.getInstance().getIsPlaying());
        // The player's Visualizer is read through reflection so the test can set the RMS it
        // reports.
        Field field = MusicPlayerManager.class.getDeclaredField("visualizer");
        field.setAccessible(true);
        ShadowVisualizer visualizer = shadowOf((Visualizer) field.get(MusicPlayerManager.getInstance()));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getPeakRms(Visualizer.MeasurementPeakRms measurement) {
                measurement.mRms = -1500; // -15 dB → half → 50 → 75 on the JY11
                return Visualizer.SUCCESS;
            }
        });
        assertEquals(75, nextMada());

        // Loop: single → sequence (saved); at the end of Dawn the next song plays.
        assertEquals(player.getString(R.string.single_play), text(player, R.id.loop_title));
        player.findViewById(R.id.loop_btn).performClick();
        // One tap goes from single to sequence play and stores 1 under loop_mode in the setting
        // preferences.
        assertEquals(1, app.getSharedPreferences("setting", Activity.MODE_PRIVATE).getInt("loop_mode", -1));
        assertEquals(player.getString(R.string.shunxu_plan), text(player, R.id.loop_title));
        // 3100 ms is just past the 3 s length every clip has, so the player moves on to the next
        // song by itself.
        idle(3100);
        assertEquals("Dusk", text(player, R.id.songName));
        player.findViewById(R.id.control_next).performClick();
        assertEquals("Noon", text(player, R.id.songName));
        // Previous after Next returns to the song before.
        player.findViewById(R.id.control_pre).performClick();
        idle(10);
        assertEquals("Dusk", text(player, R.id.songName));

        View slider = player.findViewById(R.id.player_slider);
        idle(500);
        // An ACTION_UP at half the slider's width asks for a seek to the middle of the song.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, slider.getWidth() / 2f, 5, 0));
        // Seeking to the middle of the 3 s song.
        int at = Math.max(shadowOf(mp()).getPendingSeek(), MusicPlayerManager.getInstance().getCurrentPosition());
        assertTrue("seek to " + at, at >= 1400 && at <= 1600);

        player.findViewById(R.id.control_play_pause).performClick();
        assertFalse(MusicPlayerManager.getInstance().getIsPlaying());
        // While paused, the last frame is 0 and no new frames arrive in the following 500 ms.
        idle(600);
        int paused = toy.frames.size();
        assertEquals(0, toy.frames.get(paused - 1)[6]);
        idle(500);
        assertEquals(paused, toy.frames.size());
        player.findViewById(R.id.control_play_pause).performClick();
        assertTrue(MusicPlayerManager.getInstance().getIsPlaying());

        player.findViewById(R.id.loop_btn).performClick();
        assertEquals(player.getString(R.string.random_plan), text(player, R.id.loop_title));
        // A second tap goes on to random play, stored as 2.
        assertEquals(2, app.getSharedPreferences("setting", Activity.MODE_PRIVATE).getInt("loop_mode", -1));

        // Leaving the player ends with a 0 frame, after which the toy receives nothing.
        controller.pause().stop().destroy();
        idle(1000);
        int left = toy.frames.size();
        assertEquals(0, toy.frames.get(left - 1)[6]);
        idle(500);
        assertEquals(left, toy.frames.size());
    }

    @Test
    public void playerPreviousAfterASongThatFailedToOpenWrapsToTheLast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ArrayList<Song> songs = threeSongs();
        ShadowChoreographer.setPaused(true);
        // Dawn's file is gone, so nothing is playing when Previous is pressed.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(songs.get(0).path)), new IOException("gone"));
        Intent open = new Intent(app, MusicPlayActivity.class).putExtra("song", songs.get(0)).putExtra("songList", songs);
        MusicPlayActivity player = Robolectric.buildActivity(MusicPlayActivity.class, open).setup().get();
        // From the first song, Previous wraps round to the last one, Noon.
        player.findViewById(R.id.control_pre).performClick();
        idle(10);
        assertEquals("Noon", text(player, R.id.songName));
    }

    @Test
    @Config(shadows = Microphone.class)
    public void recordingIsNamedRecordedWhileDrivingTheToySavedListedPlayedAndDeleted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<RecordListActivity> listController = Robolectric.buildActivity(RecordListActivity.class).setup();
        RecordListActivity records = listController.get();
        RecyclerView list = records.findViewById(R.id.recordRv);
        idle(10);
        // The first child of the record list is the add cell, which starts the form.
        tap(list.getChildAt(0));
        Intent create = shadowOf(records).getNextStartedActivity();
        CreateRecordActivity form = Robolectric.buildActivity(CreateRecordActivity.class, create).setup().get();
        // Saving without a name shows the name hint as a toast and keeps the form open.
        form.findViewById(R.id.navi_right_text_item).performClick();
        assertEquals(form.getString(R.string.voice_name_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.voiceNameEdit)).setText("Evening");
        // The cover button opens the gallery, and the picture handed back becomes the imgPath
        // later found as the recording's cover.
        form.findViewById(R.id.voiceIv).performClick();
        pickFromGallery(picture());
        form.findViewById(R.id.navi_right_text_item).performClick();
        // With a name given, saving finishes the form and starts recording under that name.
        assertTrue(form.isFinishing());
        Intent record = shadowOf(form).getNextStartedActivity();
        assertEquals("Evening", record.getStringExtra("name"));

        Microphone.amplitude = 10000; // 60 dB → a third of 1.8 → 60 → 80 on the JY11
        ActivityController<MicRecordingActivity> micController = Robolectric.buildActivity(MicRecordingActivity.class, record).setup();
        MicRecordingActivity mic = micController.get();
        assertEquals(80, nextMada());
        idle(500); // the clock runs from half a second after the screen shows
        idle(2000);
        TextView timer = mic.findViewById(R.id.timerTv);
        // Two seconds after the clock starts, the timer reads 00:02.
        assertEquals("00:02", timer.getText().toString());
        mic.findViewById(R.id.recordStateBtn).performClick(); // pause
        idle(2000);
        assertEquals("00:02", timer.getText().toString());
        micController.pause().resume(); // away and back: still paused
        idle(1600);
        assertEquals("00:02", timer.getText().toString());
        mic.findViewById(R.id.recordStateBtn).performClick(); // resume
        idle(1000);
        assertEquals("00:03", timer.getText().toString());
        // Record again restarts the take; after 1550 ms it is ended, and the saved duration of
        // 1500 shows the earlier seconds were not kept.
        mic.findViewById(R.id.recordAgin).performClick();
        idle(1550);
        mic.findViewById(R.id.recordEnd).performClick();
        assertTrue(mic.isFinishing());
        micController.pause().stop().destroy();
        idle(1000);
        assertEquals(0, toy.frames.get(toy.frames.size() - 1)[6]); // the toy stops with the recording

        // Exactly one recording is saved, named from the form and stored as an m4a file.
        List<RecordInfo> saved = new RecordDataHelper(app, "record_table.db").getAllItems();
        assertEquals(1, saved.size());
        assertEquals("Evening", saved.get(0).name);
        assertEquals(1500, saved.get(0).duration);
        assertEquals(record.getStringExtra("imgPath"), saved.get(0).cover);
        assertTrue(saved.get(0).path.endsWith(".m4a"));

        listController.pause().resume();
        idle(10);
        assertEquals(3, list.getAdapter().getItemCount()); // add, the recording, footer
        // Child 1 is the new recording, and tapping it opens audio playback.
        tap(list.getChildAt(1));
        Intent listen = shadowOf(records).getNextStartedActivity();
        assertEquals(AudioPlayActivity.class.getName(), listen.getComponent().getClassName());
        ActivityController<AudioPlayActivity> audioController = Robolectric.buildActivity(AudioPlayActivity.class, listen).setup();
        idle(10);
        assertTrue(MusicPlayerManager.getInstance().getIsPlaying());
        Field field = MusicPlayerManager.class.getDeclaredField("visualizer");
        field.setAccessible(true);
        // An RMS of 0 is the loudest value, so the toy must get 100.
        shadowOf((Visualizer) field.get(MusicPlayerManager.getInstance())).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getPeakRms(Visualizer.MeasurementPeakRms measurement) {
                measurement.mRms = 0; // 0 dB → full → 100
                return Visualizer.SUCCESS;
            }
        });
        assertEquals(100, nextMada());
        audioController.pause().stop().destroy();

        // A long click opens the same pop-up menu, and delete must empty the database and leave
        // the add and footer cells.
        list.getChildAt(1).performLongClick();
        choose(R.id.cell_menu_delete);
        assertTrue(new RecordDataHelper(app, "record_table.db").getAllItems().isEmpty());
        assertEquals(2, list.getAdapter().getItemCount());

        // Left by the back button while recording: the microphone is freed and the toy stops.
        idle(1000);
        // A second recording screen is built from the same intent to check leaving by Back.
        micController = Robolectric.buildActivity(MicRecordingActivity.class, record).setup();
        assertEquals(80, nextMada());
        // The recorder is read through reflection so its shadow's state can be checked after the
        // screen is gone.
        Field recorderField = MicRecordingActivity.class.getDeclaredField("mediaRecorder");
        recorderField.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) recorderField.get(micController.get());
        micController.get().onBackPressed();
        micController.pause().stop().destroy();
        // After Back and destroy, the recorder must be in the released state.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(recorder)).getState());
        idle(1000);
        int left = toy.frames.size();
        assertEquals(0, toy.frames.get(left - 1)[6]);
        idle(1000);
        assertEquals(left, toy.frames.size());
    }

    @Test
    public void shakeMovingThePhoneDrivesTheToyUntilTheScreenLeaves() throws Exception {
        // The accelerometer is added before the screen is built, so the screen can register for
        // it.
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        ActivityController<ShakeActivity> controller = Robolectric.buildActivity(ShakeActivity.class, openMode(2)).setup();
        // The first listener registered with the shadow sensor manager is the shake screen's.
        SensorEventListener listener = sensors.getListeners().get(0);
        int before = toy.frames.size();

        // An X change of 10 is half of ShakeManager's full scale: 50 → 75 on the JY11.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{10f, 0f, 0f}).build());
        // One sensor event sends exactly one frame to the toy.
        assertEquals(before + 1, toy.frames.size());
        assertEquals(75, toy.frames.get(before)[6] & 0xFF);

        // Pausing alone unregisters the listener and sends a 0 frame.
        controller.pause();
        assertFalse(sensors.hasListener(listener));
        assertEquals(0, toy.frames.get(toy.frames.size() - 1)[6]);
    }

    // ------------------------------------------------------------------ helpers

    /** Dawn, Dusk and Noon, songs 0 to 2 of the device's music folder. */
    private static ArrayList<Song> threeSongs() {
        // Each song's id is its index in the list, 0 to 2.
        ArrayList<Song> songs = new ArrayList<>();
        for (String name : new String[]{"Dawn", "Dusk", "Noon"}) {
            Song song = new Song();
            song.id = songs.size();
            song.name = name;
            song.path = "/sdcard/Music/" + name + ".mp3";
            songs.add(song);
        }
        return songs;
    }

    private static android.media.MediaPlayer mp() throws Exception {
        // The player's MediaPlayer is read through reflection so its shadow's pending seek can be
        // checked.
        Field f = MusicPlayerManager.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return (android.media.MediaPlayer) f.get(MusicPlayerManager.getInstance());
    }

    /** Opens LiveMainActivity (the home's music group) and taps the mode tile modelId; returns the screen it starts. */
    private Intent openMode(int modelId) {
        // Mode tiles are collected in view-tree order, modelId is an index into that order, and
        // the started intent is returned without building the screen.
        LiveMainActivity live = Robolectric.buildActivity(LiveMainActivity.class).setup().get();
        List<MusicModelCell> cells = new ArrayList<>();
        collect(live.findViewById(R.id.musicModelRv), MusicModelCell.class, cells);
        cells.get(modelId).findViewById(R.id.bkContainer).performClick();
        return shadowOf(live).getNextStartedActivity();
    }

    /**
     * Depth-first, adding view itself before its children, so out ends up in view-tree order.
     */
    private static <T> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /**
     * A cell matches only when its tag equals the string; if none matches, AssertionError names
     * the tag.
     */
    private static View findCell(View root, String tag) {
        List<ActionSheetCell> cells = new ArrayList<>();
        collect(root, ActionSheetCell.class, cells);
        for (ActionSheetCell cell : cells) {
            if (tag.equals(cell.getTag())) {
                return cell;
            }
        }
        throw new AssertionError("no action sheet cell " + tag);
    }

    /** Picks the item from the pop-up menu on screen. */
    private void choose(int itemId) {
        List<ListView> lists = new ArrayList<>();
        // The menu is the first ListView inside the latest pop-up window, and its items are
        // MenuItems matched by id; performItemClick is given no view.
        collect(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class, lists);
        ListView menu = lists.get(0);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /** A finger down and up in the middle of the view. */
    private static void tap(View view) {
        // The view must already be laid out; an unmeasured view has width and height 0 and is
        // tapped at its corner.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same point, so the view sees one
        // complete tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        // Unlike KegelJobsTest's version, this one throws NullPointerException if the id is
        // missing.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The value of the next vibration frame the toy receives within 300 ms. */
    private int nextMada() {
        // Up to 30 steps of 10 ms give at most 300 ms of looper time; the loop stops at the first
        // new frame.
        int from = toy.frames.size();
        for (int i = 0; i < 30 && toy.frames.size() == from; i++) {
            idle(10);
        }
        assertTrue("no frame reached the toy", toy.frames.size() > from);
        byte[] frame = toy.frames.get(toy.frames.size() - 1);
        // The frame must carry 0x31 in byte 5, and byte 6 is returned unsigned, from 0 to 255.
        assertEquals(0x31, frame[5]);
        return frame[6] & 0xFF;
    }

    /** Songs on the device: the media store's audio rows (display name, duration, date added in s, artist). */
    private void deviceSongs(Object[]... rows) {
        for (Object[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, (String) row[0]);
            values.put(MediaStore.Audio.Media.DURATION, (Integer) row[1]);
            values.put(MediaStore.Audio.Media.DATE_ADDED, (Long) row[3]);
            values.put(MediaStore.Audio.Media.ARTIST, (String) row[4]);
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
            // insert returns null when the row is refused, so the assertion catches it at once.
            assertNotNull(app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
        }
    }

    /** A small picture in the gallery. */
    private File picture() throws Exception {
        // The picture is always the same 8×8 PNG of one colour, written over on each call in the
        // cache directory.
        File file = new File(app.getCacheDir(), "gallery.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3F51B5);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The gallery (PictureSelector) hands the picture back to the screen that opened it. */
    private static void pickFromGallery(File picture) {
        LocalMedia media = new LocalMedia();
        media.setRealPath(picture.getAbsolutePath());
        ArrayList<LocalMedia> result = new ArrayList<>();
        result.add(media);
        // The result goes straight to whatever listener the selector config currently holds, and
        // 500 ms of looper time lets the screen handle it.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(result);
        idle(500);
    }

    /** Answers the microphone request the screen made (utilcode's permission screen) with "allow". */
    private void allowMicrophone() {
        // The permission screen is started from the application, so the next intent is read from
        // the application's shadow.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertNotNull("the microphone was never asked for", request);
        Activity asking = Robolectric.buildActivity(loadClass(request), request).setup().get();
        String[] wanted = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(wanted);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested permission
        // is reported as allowed.
        int[] granted = new int[wanted.length];
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode, wanted, granted);
        idle(10);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> loadClass(Intent intent) {
        try {
            // A class name that cannot be loaded fails the test with an AssertionError.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
