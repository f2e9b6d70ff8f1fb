/*
 * Binds one wave record to a list cell that draws two shape strips, each read from its own local
 * database file. When either file is missing, the cell shows a spinning loader and downloads one
 * missing file. On completion setupThumb runs again, so the downloads chain one file per round
 * until both files exist and the strips are drawn. Taps on the card and the upload button go
 * straight to waveCellListener. A tap on delete first opens a confirm dialog and reaches the
 * listener only on confirm.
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

public class MyWaveViewHolder2 extends RecyclerView.ViewHolder implements WaveFileDownloader.WaveFileDownloaderListener, View.OnClickListener {
    /**
     * Set by the owner of the cell; every use is null-checked, so with no listener the clicks are
     * simply dropped.
     */
    public WaveCellListener waveCellListener;

    private View cardView;
    private ShapesView shapesView1;
    private ShapesView shapesView2;
    private TextView nameTV;
    private View deleteBtn;
    private View uploadBtn;
    private ImageView loadingView;
    private View cellLineView;
    private ObjectAnimator animator;

    /**
     * The record most recently bound through setWaveInfo; the DB names, URLs and callbacks all
     * read from it.
     */
    private WaveInfo waveInfo;
    private int[] points1;
    private int[] points2;

    /**
     * Created lazily by getFileDownloader and then reused for every later bind of this holder.
     */
    private WaveFileDownloader fileDownloader;

    public MyWaveViewHolder2(View itemView) {
        super(itemView);
        initViews(itemView);
    }

    private void initViews(View itemView) {
        cardView = itemView.findViewById(R.id.card_view);
        this.cardView.setOnClickListener(this);

        shapesView1 = itemView.findViewById(R.id.shapes_view1);
        shapesView2 = itemView.findViewById(R.id.shapes_view2);

        // Strip width is the screen width less 15dp on each side; if dpToPixel(15) gives 45 on a
        // 1080px screen, the width is 1080 - 90 = 990.
        int width = Dimen.screenWidth() - Dimen.dpToPixel(15) * 2;
        this.shapesView1.setContentWidth(width);
        this.shapesView2.setContentWidth(width);

        this.nameTV = itemView.findViewById(R.id.name_tv);

        this.deleteBtn = itemView.findViewById(R.id.delete_btn);
        this.uploadBtn = itemView.findViewById(R.id.upload_btn);
        this.deleteBtn.setOnClickListener(this);
        this.uploadBtn.setOnClickListener(this);
        this.loadingView = itemView.findViewById(R.id.loading_view);
        this.cellLineView = itemView.findViewById(R.id.cell_line);
    }

    /**
     * Safe to call again when the holder is recycled; setupThumb either draws right away or starts
     * a download for the new record.
     */
    public void setWaveInfo(WaveInfo waveInfo) {
        this.waveInfo = waveInfo;
        nameTV.setText(this.waveInfo.name);
        this.setupThumb();
    }

    private void setupThumb() {
        // Both files must exist; with only one present the cell still goes to the download path.
        if (isThumbDownloaded()) {
            this.hideLoading();

            String dbName1 = this.waveInfo.getDBName1();
            String dbName2 = this.waveInfo.getDBName2();

            Context context = itemView.getContext();
            // Each strip has its own database named by the record, and getAllItems yields the int
            // array that the matching ShapesView draws.
            ShapeDBHelper dbHelper1 = new ShapeDBHelper(context, dbName1);
            ShapeDBHelper dbHelper2 = new ShapeDBHelper(context, dbName2);
            this.points1 = dbHelper1.getAllItems();
            this.points2 = dbHelper2.getAllItems();
            this.shapesView1.setShapeIndexs(this.points1);
            this.shapesView2.setShapeIndexs(this.points2);
        }
        else {
            this.startDownload();
        }
    }

    /**
     * Only checks that both files exist on disk, not what they contain.
     */
    private boolean isThumbDownloaded() {
        String dbName1 = this.waveInfo.getDBName1();
        String dbName2 = this.waveInfo.getDBName2();

        Context context = itemView.getContext();
        String filePath1 = ShapeDBHelper.getDatabaseFilePath(context, dbName1);
        String filePath2 = ShapeDBHelper.getDatabaseFilePath(context, dbName2);
        File file1 = new File(filePath1);
        File file2 = new File(filePath2);
        return (file1.exists() && file2.exists());
    }

    /**
     * Fetches only the first missing file. If neither exists, file 1 is fetched; donwloadFinished
     * reruns setupThumb, which finds file 2 missing and fetches it; the next finish draws both
     * strips.
     */
    private void startDownload() {
        this.showLoading();

        String dbName1 = this.waveInfo.getDBName1();
        String dbName2 = this.waveInfo.getDBName2();

        Context context = itemView.getContext();
        String filePath1 = ShapeDBHelper.getDatabaseFilePath(context, dbName1);
        String filePath2 = ShapeDBHelper.getDatabaseFilePath(context, dbName2);
        File file1 = new File(filePath1);
        File file2 = new File(filePath2);

        String url = "";
        String filePath = "";
        if (!file1.exists()) {
            url = this.waveInfo.dbFileUrl1;
            filePath = filePath1;
        }
        else if (!file2.exists()) {
            url = this.waveInfo.dbFileUrl2;
            filePath = filePath2;
        }
        // One request per call; the downloader's listener is already this holder.
        this.getFileDownloader().startDownload(url, filePath);
    }

    /**
     * Any earlier animator is cancelled first, so two rotations never stack on the same loading
     * view.
     */
    private void showLoading() {
        if (this.animator != null)
            this.animator.cancel();
        LinearInterpolator interpolator = new LinearInterpolator();
        // One full turn every 2000 ms at a constant speed, repeating until hideLoading or a
        // failure cancels it.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.loadingView, "rotation", 0f, 360f);
        animator.setDuration(2000);
        animator.setInterpolator(interpolator);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.start();
        this.animator = animator;
        this.loadingView.setVisibility(View.VISIBLE);
        // The strips and the divider line stay hidden until both files are ready.
        this.shapesView1.setVisibility(View.INVISIBLE);
        this.shapesView2.setVisibility(View.INVISIBLE);
        this.cellLineView.setVisibility(View.INVISIBLE);
    }

    /**
     * Mirrors showLoading: stops the spin and brings the strips and line back.
     */
    private void hideLoading() {
        if (this.animator != null)
            this.animator.cancel();
        this.loadingView.setVisibility(View.INVISIBLE);
        this.shapesView1.setVisibility(View.VISIBLE);
        this.shapesView2.setVisibility(View.VISIBLE);
        this.cellLineView.setVisibility(View.VISIBLE);
    }

    /**
     * The listener is attached once, when the downloader is created, so every callback comes back
     * to this holder.
     */
    private WaveFileDownloader getFileDownloader() {
        if (this.fileDownloader == null) {
            Context context = itemView.getContext();
            this.fileDownloader = new WaveFileDownloader(context);
            this.fileDownloader.listener = this;
        }
        return this.fileDownloader;
    }

    @Override
    public void donwloadFinished(String url, String path) {
        // Rechecks the disk instead of drawing at once, so a file that is still missing starts the
        // next download.
        this.setupThumb();
    }

    @Override
    public void donwloadFailed(String error) {
        // The spinner stops; the strips stay hidden, as there is no file to draw them from.
        this.animator.cancel();
        this.loadingView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The clicked view is matched by id against the three views registered in initViews.
        if (v.getId() == this.deleteBtn.getId()) {
            this.showDeleteAlert();
        }
        else if (v.getId() == this.uploadBtn.getId()) {
            if (this.waveCellListener != null)
                this.waveCellListener.willUploadWave(this.waveInfo);
        }
        else if (v.getId() == this.cardView.getId()) {
            if (this.waveCellListener != null) {
                this.waveCellListener.didSelectedWithWave(this.waveInfo);
            }
        }
    }

    /**
     * The dialog is shown before its texts are set. Confirm leads to confirmDelete, and cancel
     * does nothing.
     */
    private void showDeleteAlert() {
        Context context = itemView.getContext();
        AlertDialog alertDialog = new AlertDialog(context);
        alertDialog.show();
        alertDialog.setConfirmText(context.getString(R.string.ok));
        alertDialog.setTitle(context.getString(R.string.are_you_sure_delete));
        alertDialog.listener = new AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                confirmDelete();
            }
            @Override
            public void cancelBtnClicked() { }
        };
    }

    /**
     * The cell only reports the request; the listener removes the wave itself.
     */
    private void confirmDelete() {
        if (this.waveCellListener != null)
            this.waveCellListener.willDeleteWave(this.waveInfo);
    }
}
