/*
 * Lists audio recordings stored in the local record_table.db through RecordDataHelper and sends
 * taps either to recording or to playback. The rows are read again in onResume, so coming back
 * from CreateRecordActivity or AudioPlayActivity shows the current rows. RecordAdapter reports
 * taps through onSelectedAtCellIndex and deletions through onDeleteAtCellIndex. Microphone
 * permission is requested in onCreate. addAudio checks it again at tap time and, if it is denied,
 * offers a dialog that opens the app's settings page.
 */
package com.jalvilin.kissone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.adapters.RecordAdapter;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.customViews.MusicPlayerKit;
import com.jalvilin.kissone.customViews.dialogs.AlertDialog;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.dataModels.RecordInfo;
import com.jalvilin.kissone.dataModels.Song;
import com.jalvilin.kissone.dbHelper.RecordDataHelper;
import com.jalvilin.kissone.interfaces.AlertDialogListener;
import com.jalvilin.kissone.tools.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecordListActivity extends WSBaseActivity implements View.OnClickListener,
        RecordAdapter.OnRecordAdapterListener {
    private CustomNavigationBar navigationBar;
    private RecyclerView mRecyclerView;
    private TextView userNameTv;
    private WSImageView avarter;

    private RecordAdapter mAdapter;
    /**
     * Reassigned from the database on every onResume. startPlayAudio and onDeleteAtCellIndex read
     * entries from it by position.
     */
    private List<RecordInfo> list = new ArrayList<>();
    private Context context;

    private MusicPlayerKit musicPlayerKit;
    private int mCurrentIndex;
    Song willPlaySong;

    /**
     * Request code for the RECORD_AUDIO permission request sent in onCreate.
     */
    final int kAudio_Request_code = 101;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);
        setAndroidNativeLightStatusBar(false);
        context = this;
        initViews();
        // The outcome of this request is read later, when addAudio checks the permission at tap
        // time.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, kAudio_Request_code);
    }

    protected void onResume() {
        super.onResume();
        // Runs on the first start right after onCreate and on every return to this screen.
        initData();
    }


    private void initViews() {
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        navigationBar.setLeftImageResIdWithWhite(R.mipmap.navi_back2);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                finish();
            }

            @Override
            public void rightButtonClick(View sender) {

            }
        };

        mRecyclerView = findViewById(R.id.recordRv);
        mAdapter = new RecordAdapter(this);
        mAdapter.listener = this;
        mRecyclerView.setAdapter(mAdapter);
    }


    private void initData() {
        RecordDataHelper helper = new RecordDataHelper(this, "record_table.db");
        list = helper.getAllItems();
        // The adapter is updated only when the query returns at least one row.
        if (list != null && list.size() > 0) {
            mAdapter.updateList(list);
        }
    }

    @Override
    public void onSelectedAtCellIndex(int index) {
        // cell 0 is the "add record" entry, records start at cell 1
        if (index == 0) {
            addAudio();
        } else {
            // For example, cell 3 plays list entry 2.
            startPlayAudio(index - 1);
        }
    }

    private void addAudio() {
        // Only an explicit PERMISSION_DENIED shows the dialog. Confirm opens the app's settings
        // page, and cancel does nothing further.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            AlertDialog dialog = new AlertDialog(this);
            dialog.show();
            dialog.setCancelText(getString(R.string.cancel));
            dialog.setConfirmText(getString(R.string.goto_setting));
            dialog.setMessage(getString(R.string.recorder_permission));
            dialog.listener = new AlertDialogListener() {
                @Override
                public void confirmBtnClicked() {
                    CommonUtil.toSelfSetting(RecordListActivity.this.context);
                }

                @Override
                public void cancelBtnClicked() {

                }
            };
        } else {
            startActivity(new Intent(this, CreateRecordActivity.class));
        }
    }

    private void startPlayAudio(int currentIndex) {
        RecordInfo info = list.get(currentIndex);
        Intent intent = new Intent(this, AudioPlayActivity.class);
        intent.putExtra("recordInfo", info);
        // The whole list goes along with the chosen record. The cast succeeds only if the runtime
        // list object implements Serializable.
        intent.putExtra("recordList", (Serializable) list);
        startActivity(intent);
    }

    @Override
    public void onDeleteAtCellIndex(int index) {
        RecordDataHelper helper = new RecordDataHelper(this, "record_table.db");
        // Deletes only the database row. list is read again on the next onResume.
        RecordInfo info = list.get(index);
        helper.deleteRecord(info);
    }

    @Override
    public void onClick(View v) {

    }


}
