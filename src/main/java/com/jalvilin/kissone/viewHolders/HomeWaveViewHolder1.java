/*
 * Shows one wave card on the home list: background, owner avatar and name, play count, and a shape
 * thumbnail read from a downloaded database file. setWaveInfo fills the views and calls
 * setupThumb, which draws from the file if it is on disk, or else shows a spinner and asks a
 * per-holder downloader for it. The downloader's callbacks either rerun setupThumb or stop the
 * spinner. lineCount 0 or 1 selects the first database and 2 the second, the same way in the
 * check, the read and the download. Card taps go to waveCellListener; avatar taps open the owner's
 * profile.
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

public class HomeWaveViewHolder1 extends RecyclerView.ViewHolder implements WaveFileDownloader.WaveFileDownloaderListener, View.OnClickListener {
    private View cardView;
    private ObjectAnimator animator;

    /**
     * Optional; card taps are dropped while it is null.
     */
    public WaveCellListener waveCellListener;
    private WaveInfo waveInfo;
    private WaveFileDownloader fileDownloader;

    private ShapesView shapesView;
    private int[] points;
    private WSImageView avarter;
    private TextView nameTV;
    private View countBk;
    private TextView countTV;

    private ImageView loadingView;

    public HomeWaveViewHolder1(View itemView) {
        super(itemView);
        initViews(itemView);
    }

    private void initViews(View parentView) {
        cardView = parentView.findViewById(R.id.card_view);
        cardView.setOnClickListener(this);

        shapesView = parentView.findViewById(R.id.shapes_view);
        // Thumbnail width is the screen width less four 15 dp gaps; e.g. with a 1080 px screen and
        // 45 px per 15 dp it is 1080 - 180 = 900 px.
        int contentWidth = Dimen.screenWidth() - Dimen.dpToPixel(15) * 4;
        shapesView.setContentWidth(contentWidth);

        avarter = parentView.findViewById(R.id.user_head);
        avarter.setOnClickListener(this);

        nameTV = parentView.findViewById(R.id.name_tv);
        countBk = parentView.findViewById(R.id.count_bk);
        countTV = parentView.findViewById(R.id.count_tv);

        loadingView = parentView.findViewById(R.id.loading_view);
    }

    public void setWaveInfo(WaveInfo waveInfo) {
        this.waveInfo = waveInfo;

        itemView.setBackgroundResource(waveInfo.bkResId);

        countBk.setBackgroundResource(waveInfo.moreResId);

        avarter.setImageWithUrl(waveInfo.headUrl, R.mipmap.avartar_default);

        nameTV.setText(waveInfo.name);

        // The play count is followed directly by the user_play string, with no separator added
        // here.
        String countStr = "" + waveInfo.useCount + itemView.getContext().getString(R.string.user_play);
        countTV.setText(countStr);

        setupThumb();
    }

    private void setupThumb() {
        if (isThumbDownloaded()) {
            hideLoading();

            String dbName = "";
            // Same choice as isThumbDownloaded and startDownload, so the file read is the one
            // checked and fetched; a wave with lineCount 2 shows only its second database's shapes
            // on this card.
            if (waveInfo.lineCount == 1 || waveInfo.lineCount == 0) {
                dbName = waveInfo.getDBName1();
            } else if (waveInfo.lineCount == 2) {
                dbName = waveInfo.getDBName2();
            }

            Context context = itemView.getContext();
            // A new helper is opened on every bind or finished download; its getAllItems result
            // goes straight to shapesView.
            ShapeDBHelper shapeDBHelper = new ShapeDBHelper(context, dbName);
            points = shapeDBHelper.getAllItems();

            shapesView.setShapeIndexs(points);
        } else {
            startDownload();
        }
    }

    /**
     * The only test is whether a file exists at the path ShapeDBHelper derives from the chosen
     * name.
     */
    private boolean isThumbDownloaded() {
        String dbName = "";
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

    /**
     * Shows the spinner first, then has the file saved exactly where isThumbDownloaded looks, so
     * the setupThumb run by donwloadFinished finds it.
     */
    private void startDownload() {
        showLoading();

        String dbFileName = "";
        String dbFileUrl = "";
        // lineCount 0 is fetched like 1, into the file setupThumb reads.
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
        // Cancels a spinner left from an earlier bind, so a rebind while loading does not leave an
        // older animator running beside the new one.
        if (animator != null) {
            animator.cancel();
        }

        LinearInterpolator interpolator = new LinearInterpolator();
        ObjectAnimator anima = ObjectAnimator.ofFloat(loadingView, "rotation", 0f, 360f);
        anima.setDuration(2000);
        anima.setInterpolator(interpolator);

        // Repeats until hideLoading or a failed download cancels it. One turn takes 2000 ms at
        // constant speed, which is 180 degrees per second.
        anima.setRepeatCount(ObjectAnimator.INFINITE);

        anima.start();

        animator = anima;

        loadingView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the shape's space in the layout while the spinner
        // shows.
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
        // Created once per holder on the first download and reused; the holder registers itself so
        // results come back to donwloadFailed or donwloadFinished.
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
        // url and path are ignored: setupThumb rechecks the file for whichever waveInfo is bound
        // now, which after recycling may be a different wave, and starts another download if that
        // file is still missing.
        setupThumb();
    }

    @Override
    public void onClick(View v) {
        // Card and avatar are told apart by view id; the avatar branch casts the context to
        // WSBaseActivity, which throws for any other context.
        if (v.getId() == cardView.getId()) {
            if (waveCellListener != null) {
                waveCellListener.didSelectedWithWave(waveInfo);
            }
        } else if (v.getId() == avarter.getId()){
            WSBaseActivity activity = (WSBaseActivity)itemView.getContext();
            activity.showOtherUserActivity(waveInfo.userId);
        }
    }
}
