/*
 * Fills a list cell with a user's avatar, name, tag and score from a NiurenInfo. Tapping the
 * avatar opens that user's page through the hosting activity.
 */
package com.jalvilin.kissone.viewHolders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.WSBaseActivity;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.dataModels.NiurenInfo;

public class NiurenViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private WSImageView avarter;
    private TextView nameTV;
    private TextView countTagTV;
    private TextView labelTV;

    private NiurenInfo niurenInfo;

    public NiurenViewHolder(View itemView) {
        super(itemView);
        this.initViews(itemView);
    }

    private void initViews(View itemView) {
        this.avarter = itemView.findViewById(R.id.user_head);
        this.nameTV = itemView.findViewById(R.id.user_name_tv);
        this.countTagTV = itemView.findViewById(R.id.count_tag_tv);
        this.labelTV = itemView.findViewById(R.id.tag_tv);

        this.avarter.setOnClickListener(this);
    }

    public void setNiurenInfo(NiurenInfo niurenInfo) {
        this.niurenInfo = niurenInfo;

        // The default mipmap is passed alongside the URL for the avatar image.
        this.avarter.setImageWithUrl(niurenInfo.headUrl, R.mipmap.avartar_default);
        nameTV.setText(niurenInfo.userName);
        labelTV.setText(niurenInfo.tag);

        // The score is shown after two leading spaces, so a score of 42 reads "  42".
        String scoreTag = "  " + niurenInfo.score;
        countTagTV.setText(scoreTag);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == avarter.getId()) {
            // The cell must be inflated with a WSBaseActivity context, or this cast throws
            // ClassCastException.
            WSBaseActivity activity = (WSBaseActivity) itemView.getContext();
            activity.showOtherUserActivity(niurenInfo.userId);
        }
    }
}
