/*
 * Shows a music landing screen: up to three song rows and a grid of up to six recordings, plus a
 * cover image the user can replace from the gallery. Each onResume rebuilds the data from scratch.
 * It reloads songs from the songs_table database, appends device audio from MediaStore when
 * storage read access is held, reloads recordings from record_table, and then lays out the song
 * rows. Tapping a song row or a grid cell passes the chosen item and the whole list to the
 * matching player screen. Storage and record-audio permission results come back through one
 * callback and are told apart by their request codes. The cover path persists in SharedPreferences
 * and is read back when the views are built.
 */
package com.jalvilin.kissone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.jalvilin.kissone.adapters.RecordGridAdapter;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.customViews.actionsheet.ActionSheetItem;
import com.jalvilin.kissone.customViews.customViews.actionsheet.CustomActionSheet;
import com.jalvilin.kissone.customViews.dialogs.AlertDialog;
import com.jalvilin.kissone.dataModels.RecordInfo;
import com.jalvilin.kissone.dataModels.Song;
import com.jalvilin.kissone.dbHelper.RecordDataHelper;
import com.jalvilin.kissone.dbHelper.SongDataHelper;
import com.jalvilin.kissone.interfaces.AlertDialogListener;
import com.jalvilin.kissone.interfaces.CellSelectedListener;
import com.jalvilin.kissone.tools.CommonUtil;
import com.jalvilin.kissone.tools.Dimen;
import com.jalvilin.kissone.tools.FileCache;
import com.jalvilin.kissone.tools.GlideEngine;
import com.jalvilin.kissone.tools.MainHandler;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Is its own click listener for the header links and song rows, and its own cell listener for the
 * recording grid.
 */
public class MusicModelActivity extends WSBaseActivity implements View.OnClickListener, CellSelectedListener {

    private CustomNavigationBar navigationBar;
    private ImageView headIv;
    TextView nameTextView;
    TextView singerTextView;
    TextView nameTextView2;
    TextView singerTextView2;
    TextView nameTextView3;
    TextView singerTextView3;
    private TextView myMusicTv;
    private TextView custormMadeTv;
    private ConstraintLayout cell_container;
    private ConstraintLayout cell_container2;
    private ConstraintLayout cell_container3;
    private TextView musicMoreTv;
    private TextView recordMoreTv;

    private RecyclerView mRecyclerView;
    private RecordGridAdapter mAdapter;
    private TextView noMusicData;

    /**
     * Songs from the database followed by songs from MediaStore; initMusicUI sorts it in place, so
     * row positions follow the sorted order.
     */
    private List<Song> list = new ArrayList<>();
    /**
     * Holds at most six recordings, the same items the grid adapter is given, so a grid index maps
     * straight into it.
     */
    private List<RecordInfo> recordInfoList = new ArrayList<>();

    /**
     * Request codes that let onRequestPermissionsResult tell the storage request from the
     * record-audio request.
     */
    final int kStorage_Request_code = 100;
    final int kAudio_Request_code = 101;
    /**
     * Set as soon as a song row is tapped and never cleared; the audio permission callback reads
     * it to decide whether to open a recording afterwards.
     */
    private boolean isPalyMusic = false;

    Song willPlaySong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there reads from it.
        setContentView(R.layout.activity_music_model);
        setAndroidNativeLightStatusBar(false); // 设置状态栏字体色
        initViews();
        //申请动态权限
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, kStorage_Request_code);
    }

    /**
     * Runs on first show and again each time the user comes back from the player or list screens,
     * so added or deleted songs and recordings show up on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 初始化 歌曲
        initMusicBDData();
        // Only a DENIED result skips the scan; any other result lets MediaStore be queried.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) {

            initMusicData();
        }
        //录音
        initAudioData();
        // Must run after both song sources have filled the list, since it sorts and displays
        // whatever the list holds at that point.
        initMusicUI();
    }


    //初始化 Tab UI
    private void initViews() {
        // The 25 dp size applies only to the right-hand "more" icon, converted to pixels for the
        // current screen density.
        int imageWidth = Dimen.dpToPixel(25);
        int imageHeight = Dimen.dpToPixel(25);
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        navigationBar.setLeftImageResIdWithWhite(R.mipmap.navi_back2);
        navigationBar.setRightImageResId(R.mipmap.music_more_icon, imageWidth, imageHeight);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                finish();
            }

            @Override
            public void rightButtonClick(View view) {
                showActionSheet();
            }
        };

        headIv = findViewById(R.id.headIv);
        // An empty string means no cover has been chosen yet, so the layout's default image is
        // kept.
        String imagePath = getImagePath();
        if (!imagePath.isEmpty()) {
            setHeadIv(imagePath);
        }
        nameTextView = findViewById(R.id.music_name);
        singerTextView = findViewById(R.id.music_duration);

        nameTextView2 = findViewById(R.id.music_name2);
        singerTextView2 = findViewById(R.id.music_duration2);

        nameTextView3 = findViewById(R.id.music_name3);
        singerTextView3 = findViewById(R.id.music_duration3);

        myMusicTv = findViewById(R.id.myMusicTv);
        custormMadeTv = findViewById(R.id.custormMadeTv);

        myMusicTv.setOnClickListener(this);
        custormMadeTv.setOnClickListener(this);

        cell_container = findViewById(R.id.cell_container);
        cell_container2 = findViewById(R.id.cell_container2);
        cell_container3 = findViewById(R.id.cell_container3);

        cell_container.setOnClickListener(this);
        cell_container2.setOnClickListener(this);
        cell_container3.setOnClickListener(this);

        noMusicData = findViewById(R.id.noMusicData);

        musicMoreTv = findViewById(R.id.musicMoreTv);
        musicMoreTv.setOnClickListener(this);

        recordMoreTv = findViewById(R.id.recordMoreTv);
        recordMoreTv.setOnClickListener(this);

        mRecyclerView = findViewById(R.id.myRecordRv);

        //GridLayoutManager
        GridLayoutManager manager = new GridLayoutManager(this, 3);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        mAdapter = new RecordGridAdapter(this);
        mAdapter.setListener(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Replaces the song list with whatever the database helper returns, which throws away the
     * MediaStore songs appended on the previous resume.
     */
    private void initMusicBDData() {
        if (list != null) {
            list.clear();
            list = new ArrayList<>();
        }
        SongDataHelper songDataHelper = new SongDataHelper(this, "songs_table.db");
        list = songDataHelper.getAllItems();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rows come back ordered by MediaStore TITLE_KEY; the id is the cursor row position, so it
     * follows that order and not any database key.
     */
    private void initMusicData() {
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE_KEY);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Song song = new Song();
                try {
                    song.name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    // Duration is read as a string and parsed; a row whose value fails to parse
                    // throws, and the catch below drops just that row and keeps scanning.
                    song.duration = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                    song.id = cursor.getPosition();
                    song.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    song.createdTime = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
                    song.singer = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    // The database helper may have left the list null, so it is created here
                    // before the first add.
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(song);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
    }

    /**
     * Reloads recordings and keeps only the first six for the grid; for example, ten stored
     * records give indexes 0 to 5, and four give all four.
     */
    private void initAudioData() {
        if (recordInfoList != null) {
            recordInfoList.clear();
            recordInfoList = new ArrayList<>();
        }
        RecordDataHelper dataHelper = new RecordDataHelper(this, "record_table.db");
        List<RecordInfo> records = dataHelper.getAllItems();
        // With no records the adapter is not updated, so the grid keeps whatever items it was last
        // given.
        if (records != null && records.size() > 0) {
            if (records.size() > 6) {
                for (int i = 0; i < 6; i++) {
                    recordInfoList.add(records.get(i));
                }
            } else {
                recordInfoList.addAll(records);
            }
            mAdapter.updateItems(recordInfoList);
        }
    }

    /**
     * Orders songs by createdTime, ascending, then fills the three fixed rows. One song shows row
     * 1 only, two songs show rows 1 and 2, and three or more show all three. An empty list shows
     * the empty-state text instead.
     */
    private void initMusicUI() {
        if (list != null && list.size() > 0) {
            Collections.sort(list, new Comparator<Song>() {
                @Override
                public int compare(Song song, Song t1) {
                    // Both createdTime values must parse as a long, or the sort throws.
                    return Long.compare(Long.parseLong(song.createdTime), Long.parseLong(t1.createdTime));
                }
            });
            noMusicData.setVisibility(View.GONE);
            Song song1 = list.get(0);
            if (song1 != null) {
                nameTextView.setText(song1.name);
                singerTextView.setText(song1.singer);
                cell_container.setVisibility(View.VISIBLE);
                cell_container2.setVisibility(View.GONE);
                cell_container3.setVisibility(View.GONE);
            }
            // Rows 2 and 3 are filled here only when a third song exists. With exactly two songs,
            // the else branch fills row 2 and keeps row 3 hidden.
            if (list.size() > 2) {
                Song song2 = list.get(1);
                nameTextView2.setText(song2.name);
                singerTextView2.setText(song2.singer);
                Song song3 = list.get(2);
                nameTextView3.setText(song3.name);
                singerTextView3.setText(song3.singer);

                cell_container.setVisibility(View.VISIBLE);
                cell_container2.setVisibility(View.VISIBLE);
                cell_container3.setVisibility(View.VISIBLE);
            } else if (list.size() > 1) {
                Song song2 = list.get(1);
                nameTextView2.setText(song2.name);
                singerTextView2.setText(song2.singer);
                cell_container2.setVisibility(View.VISIBLE);
                cell_container3.setVisibility(View.GONE);
            }
        } else {

            // Reached with an empty list, or a null one when the database helper returned null;
            // only the non-null case is cleared.
            if (list != null) {
                list.clear();
                mAdapter.notifyDataSetChanged();
            }
            noMusicData.setVisibility(View.VISIBLE);
            cell_container.setVisibility(View.GONE);
            cell_container2.setVisibility(View.GONE);
            cell_container3.setVisibility(View.GONE);
        }

    }

    /**
     * The "my music" header and its "more" link both open the song list, and the custom-made
     * header and its "more" link both open the recording list. The three rows map to list indexes
     * 0, 1 and 2.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.myMusicTv || view.getId() == R.id.musicMoreTv) {//跳转到我的音乐
            Intent intent = new Intent(this, MusicActivity.class);
            startActivity(intent);

        } else if (view.getId() == R.id.custormMadeTv || view.getId() == R.id.recordMoreTv) {
            Intent intent = new Intent(this, RecordListActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.cell_container) {
            startPlayMusic(0);
        } else if (view.getId() == R.id.cell_container2) {
            startPlayMusic(1);
        } else if (view.getId() == R.id.cell_container3) {
            startPlayMusic(2);
        }
    }


    /**
     * The index stays in range because a row is only visible when the list has at least that many
     * songs. The record-audio permission is checked first, and the flag is set before the check so
     * that the permission callback knows a song was tapped.
     */
    private void startPlayMusic(int index) {
        //播放录音 需要录音权限
        isPalyMusic = true;
        if (ContextCompat.checkSelfPermission(MusicModelActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED) {
            if (list != null && !list.isEmpty()) {
                Song song = list.get(index);
                Intent intent = new Intent(MusicModelActivity.this, MusicPlayActivity.class);
                // The whole list is passed as well, so the player can move between songs; it is
                // cast to Serializable to fit putExtra.
                intent.putExtra("song", song);
                intent.putExtra("songList", (Serializable) list);
                MusicModelActivity.this.startActivity(intent);
            }
        } else {
            ActivityCompat.requestPermissions(MusicModelActivity.this, new String[]{
                    Manifest.permission.RECORD_AUDIO
            }, kAudio_Request_code);
        }
    }


    /**
     * An empty grantResults array is ignored. Only the first result is read, even for the
     * two-permission storage request, where index 0 is read-external-storage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length != 0) {
            // The storage grant refills both song and recording data. The song rows are laid out
            // again on the next onResume.
            if (requestCode == kStorage_Request_code) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 重新请求以下，加载数据
                    initMusicData();
                    initAudioData();
                }
            } else if (requestCode == kAudio_Request_code) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Once a song row has been tapped, the flag stays true, so a grant here opens
                    // nothing. Playback then starts on the next tap.
                    if (!isPalyMusic) {
                        didSelectedAtIndex(mCurrentIndex);
                    }
                } else {
                    // Any refusal of record audio shows the dialog, whose cancel button closes
                    // this screen.
                    showPemisstionDialog();
                }
            }
        }
    }

    /**
     * Read only by the permission callback as the recording to open after a grant.
     */
    private int mCurrentIndex;

    /**
     * Grid cell taps from RecordGridAdapter arrive here, with the cell position as index.
     */
    @Override
    public void didSelectedAtIndex(int index) {
        startPlayAudio(index);
    }

    /**
     * The index is a grid position, valid because the grid and recordInfoList hold the same capped
     * items.
     */
    private void startPlayAudio(int index) {
        if (recordInfoList != null && !recordInfoList.isEmpty()) {
            RecordInfo recordInfo = recordInfoList.get(index);
            Intent intent = new Intent(this, AudioPlayActivity.class);
            intent.putExtra("recordInfo", recordInfo);
            intent.putExtra("recordList", (Serializable) recordInfoList);
            this.startActivity(intent);
        }
    }


    /**
     * Offers two entries. Index 0 replaces the cover, and index 1, cancel, has no branch and does
     * nothing.
     */
    public void showActionSheet() {
        List<ActionSheetItem> items = getActionSheetItems();
        CustomActionSheet customActionSheet = new CustomActionSheet(this);
        customActionSheet.showWithItems(items);
        customActionSheet.listener = new CellSelectedListener() {
            @Override
            public void didSelectedAtIndex(int selectedIndex) {
                if (selectedIndex == 0) {
                    updateHeadImg();
                }
            }
        };
    }

    /**
     * The order of the items fixes the indexes tested in showActionSheet, so reordering them
     * changes which tap updates the cover.
     */
    private List<ActionSheetItem> getActionSheetItems() {
        List<ActionSheetItem> list = new ArrayList<>();

        ActionSheetItem item = new ActionSheetItem();

        item.title = getString(R.string.update_cover);
        item.textColorId = getColor(R.color.common_dark_color);
        item.canSelected = true;
        list.add(item);

        ActionSheetItem item2 = new ActionSheetItem();

        item2.title = getString(R.string.cancel);
        item2.textColorId = getColor(R.color.common_dark_color);
        item2.canSelected = true;
        list.add(item2);
        return list;

    }

    // 更新 头像
    public void updateHeadImg() {
        // The gallery allows only one image. Its result is handed to selectLocalMedia on the main
        // handler 100 ms later, and a cancel leaves the current cover unchanged.
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setMaxSelectNum(1)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        if (result.size() > 0) {
                            LocalMedia media = result.get(0);
                            MainHandler.getInstance().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    selectLocalMedia(media);
                                }
                            }, 100);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Decodes the chosen image and shows it at once, then saves a copy through FileCache and
     * stores that copy's path, not the gallery path, for initViews to load next time.
     */
    public void selectLocalMedia(LocalMedia media) {
        File file = new File(media.getRealPath());
        Bitmap bitmap = BitmapFactory.decodeFile(media.getRealPath(), new BitmapFactory.Options());
        headIv.setImageBitmap(bitmap);

        String path = FileCache.saveBitmap(bitmap);
        saveImage(path);
    }

    private void setHeadIv(String path) {
        headIv.setImageBitmap(BitmapFactory.decodeFile(path, new BitmapFactory.Options()));
    }

    /**
     * commit writes synchronously, so the path is on disk before this method returns.
     */
    private void saveImage(String path) {
        SharedPreferences mySharedPreferences = getSharedPreferences("musicmodelimg", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("musicModelHeadIv", path);
        editor.commit();
    }

    /**
     * Returns an empty string when no cover was ever saved; initViews checks for that.
     */
    private String getImagePath() {
        SharedPreferences mySharedPreferences = getSharedPreferences("musicmodelimg", Activity.MODE_PRIVATE);
        return mySharedPreferences.getString("musicModelHeadIv", "");
    }

    /**
     * Only the record-audio refusal shows this dialog. Confirm hands off to
     * CommonUtil.toSelfSetting and leaves this screen open, while cancel finishes the activity.
     */
    private void showPemisstionDialog() {
        AlertDialog dialog = new AlertDialog(MusicModelActivity.this);
        dialog.show();
        dialog.setCancelText(getString(R.string.cancel));
        dialog.setConfirmText(getString(R.string.Go_setting));
        dialog.setMessage(getString(R.string.Audio_group_permission));
        dialog.listener = new AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
                MusicModelActivity.this.finish();
            }

            @Override
            public void confirmBtnClicked() {
                CommonUtil.toSelfSetting(MusicModelActivity.this);
            }
        };
    }
}
