/*
 * Shows one of the user's own waves as a card with its name, a shape thumbnail and delete and
 * upload buttons. setWaveInfo sets the name and calls setupThumb, which draws the thumbnail from a
 * local database file or shows a spinner and downloads that file first, rerunning setupThumb when
 * the download finishes. lineCount 0 or 1 selects the first file and 2 the second, identically in
 * the check, the read and the download. Card and upload taps go straight to waveCellListener;
 * delete first asks for confirmation in a dialog and reports only when confirmed.
 */
package com.jalvilin.kissone.viewHolders;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.apis.WaveFileDownloader;
import com.jalvilin.kissone.customViews.customViews.ShapesView;
import com.jalvilin.kissone.customViews.dialogs.AlertDialog;
import com.jalvilin.kissone.dataModels.WaveInfo;
import com.jalvilin.kissone.dbHelper.ShapeDBHelper;
import com.jalvilin.kissone.interfaces.AlertDialogListener;
import com.jalvilin.kissone.interfaces.WaveCellListener;
import com.jalvilin.kissone.tools.Dimen;

import java.io.File;

public class MyWaveViewHolder1 extends RecyclerView.ViewHolder implements WaveFileDownloader.WaveFileDownloaderListener, View.OnClickListener {
    private View cardView;

    /**
     * Optional; while null, card, upload and confirmed delete taps do nothing.
     */
    public WaveCellListener waveCellListener;
    private WaveInfo waveInfo;
    private WaveFileDownloader fileDownloader;

    private ShapesView shapesView;
    private int[] points;
    private TextView nameTV;

    private View deleteBtn;
    private View uploadBtn;

    private ObjectAnimator animator;
    private ImageView loadingView;

    public MyWaveViewHolder1(View itemView) {
        super(itemView);
        initViews(itemView);
    }

    private void initViews(View parentView) {
        cardView = parentView.findViewById(R.id.card_view);
        cardView.setOnClickListener(this);

        shapesView = parentView.findViewById(R.id.shapes_view);
        // Wider than the home cards' thumbnail: screen width less two 15 dp gaps, e.g. 1080 - 2 ×
        // 45 = 990 px if 15 dp is 45 px.
        int contentWidth = Dimen.screenWidth() - Dimen.dpToPixel(15) * 2;
        shapesView.setContentWidth(contentWidth);

        nameTV = parentView.findViewById(R.id.name_tv);

        deleteBtn = parentView.findViewById(R.id.delete_btn);
        uploadBtn = parentView.findViewById(R.id.upload_btn);
        deleteBtn.setOnClickListener(this);
        uploadBtn.setOnClickListener(this);

        loadingView = parentView.findViewById(R.id.loading_view);
    }

    public void setWaveInfo(WaveInfo waveInfo) {
        // Only the name and the thumbnail are bound here; there is no avatar, background or play
        // count on this card.
        this.waveInfo = waveInfo;

        nameTV.setText(waveInfo.name);

        setupThumb();
    }

    private void setupThumb() {
        if (isThumbDownloaded()) {
            hideLoading();

            String dbName = "";
            // lineCount 0 is read like 1, from the first database, as on the home card.
            if (waveInfo.lineCount == 1 || waveInfo.lineCount == 0) {
                dbName = waveInfo.getDBName1();
            } else if (waveInfo.lineCount == 2) {
                dbName = waveInfo.getDBName2();
            }

            Context context = itemView.getContext();
            // A new helper per call; whatever getAllItems returns is passed straight to the view.
            ShapeDBHelper shapeDBHelper = new ShapeDBHelper(context, dbName);
            points = shapeDBHelper.getAllItems();

            shapesView.setShapeIndexs(points);
        } else {
            startDownload();
        }
    }

    private boolean isThumbDownloaded() {
        String dbName = "";
        // Must pick the same name as setupThumb and startDownload, or the holder would fetch one
        // file and read another.
        if (waveInfo.lineCount == 1 || waveInfo.lineCount == 0) {
            dbName = waveInfo.getDBName1();
        } else if (waveInfo.lineCount == 2) {
            dbName = waveInfo.getDBName2();
        }

        Context context = itemView.getContext();
        String dbPath = ShapeDBHelper.getDatabaseFilePath(context, dbName);
        File checkFile = new File(dbPath);
        if (checkFile.exists()) {
            return true;
        }
        return false;
    }

    private void startDownload() {
        // Spinner first, then the file is saved at the very path isThumbDownloaded tests, so the
        // setupThumb run from donwloadFinished finds it.
        showLoading();

        String dbFileName = "";
        String dbFileUrl = "";
        if (waveInfo.lineCount == 1 || waveInfo.lineCount == 0) {
            dbFileName = waveInfo.getDBName1();
            dbFileUrl = waveInfo.dbFileUrl1;
        } else if (waveInfo.lineCount == 2) {
            dbFileName = waveInfo.getDBName2();
            dbFileUrl = waveInfo.dbFileUrl2;
        }
        String savePath = ShapeDBHelper.getDatabaseFilePath(itemView.getContext(), dbFileName);

        getFileDownloader().startDownload(dbFileUrl, savePath);
    }

    private void showLoading() {
        // Cancels a spinner left from an earlier bind, so only the newest animator is stored and
        // later cancelled.
        if (animator != null) {
            animator.cancel();
        }

        LinearInterpolator interpolator = new LinearInterpolator();
        ObjectAnimator anima = ObjectAnimator.ofFloat(loadingView, "rotation", 0f, 360f);
        // One turn every 2000 ms, repeating until hideLoading or a failed download cancels the
        // animator stored below.
        anima.setDuration(2000);
        anima.setInterpolator(interpolator);

        anima.setRepeatCount(ObjectAnimator.INFINITE);

        anima.start();

        animator = anima;

        loadingView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the shape's space in the layout while the spinner is shown.
        shapesView.setVisibility(View.INVISIBLE);
    }

    private void hideLoading() {
        if (animator != null) {
            animator.cancel();
        }

        loadingView.setVisibility(View.INVISIBLE);
        shapesView.setVisibility(View.VISIBLE);
    }

    private WaveFileDownloader getFileDownloader() {
        // Created on the first download, reused afterwards, and reports back to this holder.
        if (this.fileDownloader == null) {
            Context context = itemView.getContext();
            WaveFileDownloader downloader = new WaveFileDownloader(context);
            downloader.listener = this;
            this.fileDownloader = downloader;
        }
        return this.fileDownloader;
    }

    @Override
    public void donwloadFailed(String error) {
        // The spinner stops; the shape stays hidden, as there is no file to draw it from.
        animator.cancel();
        loadingView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void donwloadFinished(String url, String path) {
        // Ignores url and path and rechecks for the currently bound waveInfo, which after
        // recycling may not be the wave that was downloaded.
        setupThumb();
    }

    @Override
    public void onClick(View v) {
        // Views are matched by id. Delete only opens the confirmation, while upload and card taps
        // are reported at once if a listener is set.
        if (v.getId() == deleteBtn.getId()) {
            showDeleteAlert();
        } else if (v.getId() == uploadBtn.getId()) {
            if (waveCellListener != null) {
                waveCellListener.willUploadWave(waveInfo);
            }
        } else if (v.getId() == cardView.getId()) {
            if (waveCellListener != null) {
                waveCellListener.didSelectedWithWave(waveInfo);
            }
        }
    }

    private void showDeleteAlert() {
        Context context = itemView.getContext();
        // A new dialog is created on each delete tap; its text and listener are set after show is
        // called.
        AlertDialog dialog = new AlertDialog(context);
        dialog.show();
        dialog.setConfirmText(context.getString(R.string.ok));

        String confirmTitle = context.getString(R.string.are_you_sure_delete);
        dialog.setTitle(confirmTitle);

        dialog.listener = new AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                confirmDelete();
            }

            @Override
            public void cancelBtnClicked() {

            }
        };
    }

    private void confirmDelete() {
        // The wave is only reported to the listener; nothing in this holder removes the row or its
        // file.
        if (waveCellListener != null) {
            waveCellListener.willDeleteWave(waveInfo);
        }
    }
}
