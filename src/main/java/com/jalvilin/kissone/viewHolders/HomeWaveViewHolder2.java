/*
 * Shows a home wave card that draws two shape lines, one from each of the wave's two database
 * files, with background, avatar, name and play count. setWaveInfo fills the views and calls
 * setupThumb; only when both files exist are both lines drawn and the divider shown. Otherwise a
 * spinner runs and one missing file is fetched per download, and each finished download reruns
 * setupThumb, which fetches the next missing one. So a wave with neither file takes two downloads,
 * first then second. Card taps go to waveCellListener and avatar taps open the owner's profile.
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
import com.jalvilin.kissone.WSBaseActivity;
import com.jalvilin.kissone.apis.WaveFileDownloader;
import com.jalvilin.kissone.customViews.customViews.ShapesView;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.dataModels.WaveInfo;
import com.jalvilin.kissone.dbHelper.ShapeDBHelper;
import com.jalvilin.kissone.interfaces.WaveCellListener;
import com.jalvilin.kissone.tools.Dimen;

import java.io.File;

public class HomeWaveViewHolder2 extends RecyclerView.ViewHolder implements WaveFileDownloader.WaveFileDownloaderListener, View.OnClickListener {
    private View cardView;
    private ObjectAnimator animator;

    public WaveCellListener waveCellListener;
    private WaveInfo waveInfo;
    private WaveFileDownloader fileDownloader;

    private ShapesView shapesView1;
    private ShapesView shapesView2;
    private int[] points1;
    private int[] points2;

    private WSImageView avarter;
    private TextView nameTV;
    private View countBk;
    private TextView countTV;

    private ImageView loadingView;

    /**
     * Divider between the two lines; hidden and shown together with them.
     */
    private View cellLineView;

    public HomeWaveViewHolder2(View itemView) {
        super(itemView);
        initViews(itemView);
    }

    private void initViews(View parentView) {
        cardView = parentView.findViewById(R.id.card_view);
        cardView.setOnClickListener(this);

        shapesView1 = parentView.findViewById(R.id.shapes_view1);
        shapesView2 = parentView.findViewById(R.id.shapes_view2);
        // Both lines share one width: screen width less four 15 dp gaps, e.g. 1080 - 4 × 45 = 900
        // px if 15 dp is 45 px.
        int contentWidth = Dimen.screenWidth() - Dimen.dpToPixel(15) * 4;
        shapesView1.setContentWidth(contentWidth);
        shapesView2.setContentWidth(contentWidth);

        nameTV = parentView.findViewById(R.id.name_tv);

        avarter = parentView.findViewById(R.id.user_head);
        avarter.setOnClickListener(this);

        countBk = parentView.findViewById(R.id.count_bk);
        countTV = parentView.findViewById(R.id.count_tv);

        loadingView = parentView.findViewById(R.id.loading_view);

        cellLineView = parentView.findViewById(R.id.cell_line);
    }

    public void setWaveInfo(WaveInfo waveInfo) {
        this.waveInfo = waveInfo;

        itemView.setBackgroundResource(waveInfo.bkResId);

        countBk.setBackgroundResource(waveInfo.moreResId);

        avarter.setImageWithUrl(waveInfo.headUrl, R.mipmap.avartar_default);

        nameTV.setText(waveInfo.name);

        String countStr = "" + waveInfo.useCount + itemView.getContext().getString(R.string.user_play);
        countTV.setText(countStr);

        setupThumb();
    }

    private void setupThumb() {
        if (isThumbDownloaded()) {
            hideLoading();

            // Reached only when isThumbDownloaded found both files; lineCount is not consulted in
            // this holder.
            String dbName1 = waveInfo.getDBName1();
            String dbName2 = waveInfo.getDBName2();

            Context context = itemView.getContext();
            ShapeDBHelper dbHelper1 = new ShapeDBHelper(context, dbName1);
            ShapeDBHelper dbHelper2 = new ShapeDBHelper(context, dbName2);

            points1 = dbHelper1.getAllItems();
            points2 = dbHelper2.getAllItems();

            shapesView1.setShapeIndexs(points1);
            shapesView2.setShapeIndexs(points2);
        } else {
            startDownload();
        }
    }

    private boolean isThumbDownloaded() {
        String dbName1 = waveInfo.getDBName1();
        String dbName2 = waveInfo.getDBName2();

        Context context = itemView.getContext();
        String dbPath1 = ShapeDBHelper.getDatabaseFilePath(context, dbName1);
        String dbPath2 = ShapeDBHelper.getDatabaseFilePath(context, dbName2);

        File checkFile1 = new File(dbPath1);
        File checkFile2 = new File(dbPath2);

        // Both files must exist; one alone still counts as not downloaded, which keeps the spinner
        // up and leads to startDownload.
        if (checkFile1.exists() && checkFile2.exists()) {
            return true;
        }
        return false;
    }

    private void startDownload() {
        showLoading();

        String dbName1 = waveInfo.getDBName1();
        String dbName2 = waveInfo.getDBName2();

        Context context = itemView.getContext();

        String dbPath1 = ShapeDBHelper.getDatabaseFilePath(context, dbName1);
        String dbPath2 = ShapeDBHelper.getDatabaseFilePath(context, dbName2);

        File checkFile1 = new File(dbPath1);
        File checkFile2 = new File(dbPath2);
        String dbFileUrl = "";
        String savePath = "";
        // Fetches just one file per call, the first one missing. startDownload is only reached
        // after isThumbDownloaded failed, so one of these branches applies and sets the URL and
        // path.
        if (!checkFile1.exists()) {
            dbFileUrl = waveInfo.dbFileUrl1;
            savePath = dbPath1;
        } else if (!checkFile2.exists()) {
            dbFileUrl = waveInfo.dbFileUrl2;
            savePath = dbPath2;
        }

        getFileDownloader().startDownload(dbFileUrl, savePath);
    }

    private void showLoading() {
        // Cancels the earlier spinner, e.g. the one started for the first of two downloads,
        // because the holder keeps a single animator reference.
        if (animator != null) {
            animator.cancel();
        }

        LinearInterpolator interpolator = new LinearInterpolator();
        ObjectAnimator anima = ObjectAnimator.ofFloat(loadingView, "rotation", 0f, 360f);
        // One full turn every 2000 ms at constant speed, repeating until hideLoading or a failed
        // download cancels it.
        anima.setDuration(2000);
        anima.setInterpolator(interpolator);

        anima.setRepeatCount(ObjectAnimator.INFINITE);

        anima.start();

        animator = anima;

        loadingView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the lines' space in the layout while the spinner is shown.
        shapesView1.setVisibility(View.INVISIBLE);
        shapesView2.setVisibility(View.INVISIBLE);
        cellLineView.setVisibility(View.INVISIBLE);
    }

    private void hideLoading() {
        if (animator != null) {
            animator.cancel();
        }

        loadingView.setVisibility(View.INVISIBLE);
        shapesView1.setVisibility(View.VISIBLE);
        shapesView2.setVisibility(View.VISIBLE);
        cellLineView.setVisibility(View.VISIBLE);
    }

    private WaveFileDownloader getFileDownloader() {
        // Created lazily, reused for both files, with this holder as its listener.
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
        // The spinner stops; both lines stay hidden, as there is no file to draw them from.
        animator.cancel();
        loadingView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void donwloadFinished(String url, String path) {
        // Reruns the whole check instead of using url or path: after the first file arrives this
        // starts the second download, and after the second it draws both lines. It also follows
        // the currently bound waveInfo if the holder was recycled.
        setupThumb();
    }

    @Override
    public void onClick(View v) {
        // Views are matched by id; the avatar branch needs a WSBaseActivity context for its cast.
        if (v.getId() == cardView.getId()) {
            if (waveCellListener != null) {
                waveCellListener.didSelectedWithWave(waveInfo);
            }
        } else if (v.getId() == avarter.getId()) {
            WSBaseActivity activity = (WSBaseActivity)itemView.getContext();
            activity.showOtherUserActivity(waveInfo.userId);
        }
    }
}
