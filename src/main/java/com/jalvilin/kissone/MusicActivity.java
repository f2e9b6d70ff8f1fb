/*
 * Lists songs and opens a player for the one the user picks. The list first shows songs saved in
 * songs_table.db; once storage read permission is granted, audio files from MediaStore are
 * appended and the whole list is sorted by date added. Tapping the search-styled title opens
 * SearchMusicActivity, whose returned song is put at the top and saved to the database. Picking a
 * song needs RECORD_AUDIO; the chosen index is remembered so the permission callback can retry,
 * and MusicPlayActivity then receives the song and the full list.
 */
package com.jalvilin.kissone;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.adapters.MusicAdapter;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.customViews.MusicPlayerKit;
import com.jalvilin.kissone.customViews.dialogs.AlertDialog;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.Song;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.dbHelper.SongDataHelper;
import com.jalvilin.kissone.interfaces.AlertDialogListener;
import com.jalvilin.kissone.interfaces.OnSongCellListener;
import com.jalvilin.kissone.tools.CommonUtil;
import com.jalvilin.kissone.tools.Dimen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MusicActivity extends WSBaseActivity implements View.OnClickListener, OnSongCellListener {
    private CustomNavigationBar navigationBar;
    private WSImageView avarter;
    private TextView userNameTv;
    private RecyclerView mRecyclerView;
    private MusicAdapter mAdapter;
    /**
     * Starts empty, is replaced by the database songs in initData, then has device songs appended
     * by initMusicData.
     */
    private List<Song> list = new ArrayList<>();
    private MusicPlayerKit musicPlayerKit;
    List<Song> mSongList;
    Song willPlaySong;
    /**
     * Request codes: 100 is for storage permission; 101 is used both for the search screen's
     * result and for the microphone permission, which arrive through different callbacks and so do
     * not collide.
     */
    final int kStorage_Request_code = 100;
    final int kAudio_Request_code = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        setAndroidNativeLightStatusBar(false);
        initViews();
        // initData must run before initMusicData, because the device songs are appended to the
        // list it loads.
        initData();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            // Only the first result, read access, is checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, kStorage_Request_code);
        } else {
            initMusicData();
        }
    }

    private void initViews() {
        navigationBar = findViewById(R.id.navi_bar);

        TextView titleView = navigationBar.getTitleView();
        titleView.setBackground(getDrawable(R.mipmap.search_bg));
        Drawable drawable = getResources().getDrawable(R.mipmap.search_icon);
        // setCompoundDrawables draws with the bounds set here, so the icon sits 5 dp in from the
        // left and keeps its minimum size.
        drawable.setBounds(Dimen.dpToPixel(5), 0, Dimen.dpToPixel(5) + drawable.getMinimumWidth(), drawable.getMinimumHeight());
        titleView.setCompoundDrawables(drawable, null,null,null);
        // The cast requires the navigation bar's title to sit inside a ConstraintLayout. Tying top
        // and bottom to PARENT_ID centres the title vertically.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
        layoutParams.height = Dimen.dpToPixel(27);
        layoutParams.verticalChainStyle = ConstraintLayout.LayoutParams.CHAIN_SPREAD;
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setLayoutParams(layoutParams);

        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        navigationBar.setLeftImageResIdWithWhite(R.mipmap.navi_back2);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                finish();
            }

            @Override
            public void rightButtonClick(View view) {
            }
        };

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SearchMusicActivity.class);
                // onActivityResult checks for this same code.
                startActivityForResult(intent, kAudio_Request_code);
            }
        });

        avarter = findViewById(R.id.user_head);
        userNameTv = findViewById(R.id.userNameTv);
        mRecyclerView = findViewById(R.id.musicRv);
        mAdapter = new MusicAdapter(this);
        mAdapter.setCellListener(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void initData() throws NumberFormatException {
        UserInfo user = AccountManager.getInstance().getUserInfo(this);
        // The user info is used without a null check, so AccountManager must have a user for this
        // screen.
        avarter.setImageWithUrl(user.headUrl, R.mipmap.avartar_default);
        userNameTv.setText(user.userName);

        SongDataHelper dataHelper = new SongDataHelper(this, "songs_table.db");
        // Saved songs appear at once, before the storage permission is answered.
        list = dataHelper.getAllItems();
        mAdapter.updateList(list);
    }

    private void initMusicData() {
        // Rows come ordered by title key, so each song's id is its position in that title order,
        // starting at 0.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.Audio.AudioColumns.TITLE_KEY);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Song item = new Song();
                // A row that throws, such as one with a missing or non-numeric duration, is
                // skipped, since the add to the list is inside the try.
                try {
                    item.name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    item.duration = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                    item.id = cursor.getPosition();
                    item.path = cursor.getString
                            (cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Media.DATA));
                    // DATE_ADDED is seconds since the epoch, kept as a string and parsed only when
                    // sorting.
                    item.createdTime = cursor.getString
                            (cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Media.DATE_ADDED));

                    item.singer = cursor.getString
                            (cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Media.ARTIST));

                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(item);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

            }
            cursor.close();
        }

        if (list != null && list.size() > 0) {
            // Oldest first. Every createdTime in the list, database songs included, must parse as
            // a long, or the sort throws NumberFormatException.
            Collections.sort(list, new Comparator<Song>() {
                @Override
                public int compare(Song o1, Song o2) {
                    return Long.compare(Long.parseLong(o1.createdTime), Long.parseLong(o2.createdTime));
                }
            });

            // When the list ends up empty the adapter is not updated and keeps what initData gave
            // it.
            mAdapter.updateList(list);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (kAudio_Request_code == requestCode && resultCode == RESULT_OK) {
            // Expects the search screen to return an Intent carrying a Song under "song" whenever
            // the result is OK.
            Song tmpSong = (Song) data.getSerializableExtra("song");
            addSong(tmpSong);
        }
    }

    @Override
    public void searchOnlineSong() {
    }

    /**
     * Works on the adapter's current list rather than the field, puts the new song at index 0 so
     * it shows first, gives it a random thumbnail index and then inserts it into songs_table.db.
     */
    public void addSong(Song tmpSong) {
        List<Song> list = mAdapter.getSongs();
        if (list == null) {
            list = new ArrayList<>();
        }
        tmpSong.localThumbIndex = CommonUtil.getRandomNumber(1, 13);
        list.add(0, tmpSong);
        mAdapter.updateList(list);

        SongDataHelper dataHelper = new SongDataHelper(this, "songs_table.db");
        dataHelper.insert(tmpSong);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android can deliver an empty result when the request is interrupted; such a result is
        // ignored.
        if (grantResults.length == 0) return;

        if (requestCode == kStorage_Request_code) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initMusicData();
            }
        } else if (requestCode == kAudio_Request_code) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Repeats the selection that triggered the request, using the index saved by
                // didSelectedAtIndex.
                didSelectedAtIndex(mCurrentIndex);
            } else {
                showPemisstionDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player only if one was created.
        if (musicPlayerKit != null) {
            musicPlayerKit.releaseAndStop();
        }
    }

    /**
     * Shown when the microphone is refused: cancel closes this screen, confirm hands off to
     * CommonUtil.toSelfSetting. The texts are set after show() is called.
     */
    private void showPemisstionDialog() {
        AlertDialog dialog = new AlertDialog(this);
        dialog.show();
        dialog.setCancelText(getString(R.string.cancel));
        dialog.setConfirmText(getString(R.string.Go_setting));
        dialog.setMessage(getString(R.string.Audio_group_permission));
        dialog.listener = new AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
                finish();
            }

            @Override
            public void confirmBtnClicked() {
                CommonUtil.toSelfSetting(MusicActivity.this);
            }
        };
    }

    /**
     * Index of the last tapped song, kept so the permission callback can open it again.
     */
    private int mCurrentIndex;

    @Override
    public void didSelectedAtIndex(int index) {
        mCurrentIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED) {
            List<Song> songs = mAdapter.getSongs();
            Song song = songs.get(index);
            Intent intent = new Intent(this, MusicPlayActivity.class);
            intent.putExtra("song", song);
            intent.putExtra("songList", (Serializable) songs);
            startActivity(intent);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, kAudio_Request_code);
            return;
        }
    }

    @Override
    public void didRemoveSong(int index) {
        // Deletes only the database row for the song at index; this method leaves the adapter's
        // list unchanged, so index must still point at that song when it runs.
        SongDataHelper dataHelper = new SongDataHelper(this, "songs_table.db");
        List<Song> list = mAdapter.getSongs();
        dataHelper.deleteSong(list.get(index));
    }
}
