/*
 * Binds one ranking entry (rank, avatar, name, online state, score) into a list row and routes its
 * taps. setDarenInfo fills every view and keeps the entry for onClick, so it must run before the
 * row can be tapped. A tap on the avatar opens that user's profile through the hosting activity,
 * while a tap on the row itself goes to the optional listener.
 */
package com.jalvilin.kissone.viewHolders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.WSBaseActivity;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.dataModels.RankingUserInfo;

public class DarenItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Receives the entry last bound by setDarenInfo when the whole row is tapped; set through the
     * public listener field, which may stay null.
     */
    public interface DarenItemViewHolderListener {
        void didSelectedWithUserInfo(RankingUserInfo userInfo);
    }

    private ImageView indexLogo;
    private TextView indexTV;
    private WSImageView avarter;
    private TextView nameTV;
    private TextView lineTV;
    private TextView countTagTV;

    /**
     * Entry from the last setDarenInfo call; onClick reads its userId or hands it to the listener,
     * and it is null until the first bind.
     */
    private RankingUserInfo darenInfo;

    public DarenItemViewHolderListener listener;

    public DarenItemViewHolder(View itemView) {
        super(itemView);
        initViews(itemView);
    }

    private void initViews(View parentView) {
        indexLogo = parentView.findViewById(R.id.index_logo);
        indexTV = parentView.findViewById(R.id.index_title);

        avarter = parentView.findViewById(R.id.user_head);
        nameTV = parentView.findViewById(R.id.user_name_tv);
        lineTV = parentView.findViewById(R.id.tag_tv);
        countTagTV = parentView.findViewById(R.id.count_tag_tv);

        avarter.setOnClickListener(this);
        parentView.setOnClickListener(this);
    }

    public void setDarenInfo(RankingUserInfo darenInfo) {
        Context context = itemView.getContext();

        this.darenInfo = darenInfo;

        avarter.setImageWithUrl(darenInfo.headUrl, R.mipmap.avartar_default);

        // Rank 1 shows the logo image in place of the number; e.g. indexNo 3 hides the logo and
        // shows the text "3".
        if (darenInfo.indexNo == 1) {
            indexLogo.setVisibility(View.VISIBLE);
            indexTV.setVisibility(View.GONE);
        } else {
            indexLogo.setVisibility(View.GONE);
            indexTV.setVisibility(View.VISIBLE);

            String indexStr = "" + darenInfo.indexNo;
            indexTV.setText(indexStr);
        }

        nameTV.setText(darenInfo.userName);

        // Any positive isOnline counts as online; zero or negative picks the offline background
        // and text.
        if (darenInfo.isOnline > 0) {
            lineTV.setBackgroundResource(R.drawable.shape_online_bk);
            lineTV.setText(context.getString(R.string.online));
        } else {
            lineTV.setBackgroundResource(R.drawable.shape_offline_bk);
            lineTV.setText(context.getString(R.string.offline));
        }

        // score is prefixed with two spaces, so 120 displays as "  120".
        String scoreStr = "  " + darenInfo.score;
        countTagTV.setText(scoreStr);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == avarter.getId()) {
            // The cast needs the row to be inflated with a WSBaseActivity context; any other
            // context throws ClassCastException here.
            WSBaseActivity activity = (WSBaseActivity)itemView.getContext();
            activity.showOtherUserActivity(darenInfo.userId);
        }

        if (view.getId() == itemView.getId()) {
            if (listener != null) {
                listener.didSelectedWithUserInfo(darenInfo);
            }
        }
    }
}
