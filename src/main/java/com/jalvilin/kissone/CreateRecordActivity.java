/*
 * Collects a name and a cover image for a new voice recording, then hands both to
 * MicRecordingActivity. Storage permissions are requested on create. Tapping the image opens a
 * gallery picker limited to one image; the chosen image is shown and saved to a cache file, and
 * that file's path is kept. The Done button in the navigation bar checks both inputs, starts the
 * recording screen with "imgPath" and "name" extras and closes this screen.
 */
package com.jalvilin.kissone;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.tools.FileCache;
import com.jalvilin.kissone.tools.GlideEngine;
import com.jalvilin.kissone.tools.MainHandler;

import java.io.File;
import java.util.ArrayList;

public class CreateRecordActivity extends WSBaseActivity implements View.OnClickListener {

    private CustomNavigationBar navigationBar;
    private EditText voiceNameEdit;
    private ImageView voiceIv;

    /**
     * imageFile only marks that an image has been picked, and doneClicked checks it. imgPath holds
     * the cached copy's path, which is the value passed on.
     */
    private File imageFile = null;
    private String imgPath = "";

    final int kStorage_Request_code = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_craete_record);

        setAndroidNativeLightStatusBar(false);

        initViews();

        // Request storage permissions
        ActivityCompat.requestPermissions(CreateRecordActivity.this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                kStorage_Request_code);
    }

    private void initViews() {
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        navigationBar.setLeftImageResIdWithWhite(R.mipmap.navi_back2);
        navigationBar.setRightItemText(getString(R.string.done));
        navigationBar.setmRightTextColor(getColor(R.color.done_default_color));
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View v) {
                finish();
            }

            @Override
            public void rightButtonClick(View v) {
                doneClicked();
            }
        };

        voiceNameEdit = findViewById(R.id.voiceNameEdit);

        voiceIv = findViewById(R.id.voiceIv);

        voiceIv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.voiceIv) {
            chooseSystemPhoto();
        }
    }

    public void doneClicked() {
        String name = voiceNameEdit.getText().toString();
        // Each check shows a hint toast and keeps the screen open. The name is checked first, so
        // when both are missing only the name hint appears.
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.voice_name_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        if (imageFile == null) {
            Toast.makeText(this, R.string.voice_img_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent();
        intent.setClass(this, MicRecordingActivity.class);
        intent.putExtra("imgPath", imgPath);
        intent.putExtra("name", name);
        startActivity(intent);

        // This screen finishes after starting the next one, so going back from the recording
        // screen does not return here.
        finish();
    }

    private void chooseSystemPhoto() {
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setMaxSelectNum(1)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // The picker allows one selection, so only the first entry is read. An
                        // empty result leaves the current image and paths as they were.
                        if (result.size() > 0 ) {
                            LocalMedia item = result.get(0);
                            // The selection is handled on the main handler after 300 ms, so
                            // selectLocalMedia updates voiceIv from there.
                            MainHandler.getInstance().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    selectLocalMedia(item);
                                }
                            }, 300);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    public void selectLocalMedia(LocalMedia item) {
        // imageFile points at the picked original, while imgPath gets the path that
        // FileCache.saveBitmap returns for its copy of the decoded bitmap.
        imageFile = new File(item.getRealPath());
        Bitmap bitmap = BitmapFactory.decodeFile(item.getRealPath(), new BitmapFactory.Options());
        voiceIv.setImageBitmap(bitmap);

        imgPath = FileCache.saveBitmap(bitmap);
    }
}
