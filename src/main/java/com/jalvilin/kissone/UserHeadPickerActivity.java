/*
 * Lets the user choose an avatar from one of two sources and returns it after uploading. The
 * preset button opens CustomIconsActivity for a result; that resource is decoded to a Bitmap and
 * sent with uploadIcon. The gallery button opens PictureSelector for one image, and its file is
 * sent with uploadFile. Both uploads share uploadListener, which hides the loading indicator and,
 * on success, finishes with the local path and the server's url. On failure a toast is shown and
 * the screen stays open for another try.
 */
package com.jalvilin.kissone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.jalvilin.kissone.apis.ApiCommon;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.tools.GlideEngine;
import com.jalvilin.kissone.tools.MainHandler;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks an avatar: a preset through CustomIconsActivity, or an image from the gallery through
 * PictureSelector. The image is uploaded, and the result carries "image_path" (what to show
 * locally) and "url" (the uploaded address, stored as the user's headUrl).
 */
public class UserHeadPickerActivity extends WSBaseActivity implements View.OnClickListener {

    /**
     * Marks the preset screen's result so onActivityResult can recognise it.
     */
    final static int kCustom_Icon_Request_code = 1002;

    private View presetBtn;
    private View galleryBtn;
    /**
     * Stays null until getApiCommon creates it on first use.
     */
    private ApiCommon apiCommon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_head_picker);
        initViews();
    }

    private void initViews() {
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getString(R.string.change_head));
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                finish();
            }

            @Override
            public void rightButtonClick(View sender) {
            }
        };

        presetBtn = findViewById(R.id.preset_btn);
        presetBtn.setOnClickListener(this);
        galleryBtn = findViewById(R.id.gallery_btn);
        galleryBtn.setOnClickListener(this);
    }

    private ApiCommon getApiCommon() {
        if (apiCommon == null) {
            apiCommon = new ApiCommon(this);
        }
        return apiCommon;
    }

    @Override
    public void onClick(View v) {
        // The two buttons are told apart by view id.
        if (v.getId() == presetBtn.getId()) {
            Intent intent = new Intent(this, CustomIconsActivity.class);
            startActivityForResult(intent, kCustom_Icon_Request_code);
        } else if (v.getId() == galleryBtn.getId()) {
            chooseSystemPhoto();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, and a preset pick that was cancelled, are ignored.
        if (requestCode == kCustom_Icon_Request_code && resultCode == RESULT_OK) {
            // CustomIconsActivity returns the raw resource of the preset and its android.resource
            // url, which is what the avatar view shows locally.
            int resId = data.getIntExtra("resId", 0);
            String localUrl = data.getStringExtra("url");
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
            // The indicator stays up until uploadListener's callback hides it.
            showCircleLoading();
            getApiCommon().uploadIcon(bitmap, uploadListener(localUrl));
        }
    }

    private void chooseSystemPhoto() {
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setMaxSelectNum(1)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // An empty result uploads nothing and never shows the indicator.
                        if (result.size() > 0) {
                            LocalMedia media = result.get(0);
                            // selectLocalMedia shows the loading view, so it is posted through
                            // MainHandler rather than run inside the selector's callback.
                            MainHandler.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    selectLocalMedia(media);
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private void selectLocalMedia(LocalMedia media) {
        // The real path is used both to read the file for the upload and as the returned
        // image_path.
        String path = media.getRealPath();
        showCircleLoading();
        // Type 2 is the avatar type, the one uploadIcon sends.
        getApiCommon().uploadFile(new File(path), 2, uploadListener(path));
    }

    /**
     * Builds the shared completion handler. imagePath is what the caller gets back as image_path:
     * a resource url for presets or a file path for gallery picks.
     */
    private HttpRequestListener uploadListener(final String imagePath) {
        return new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                hideCircleLoading();
                if (data == null) {
                    showToast(R.string.network_time_out);
                    return;
                }
                if (data.code != ResponseData.successCode) {
                    if (data.message != null) {
                        showToast(data.message);
                    }
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("image_path", imagePath);
                // On success data.data is taken to be the uploaded address string.
                intent.putExtra("url", (String) data.data);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        };
    }
}
