/*
 * Shows one music mode entry as a tile with a title and an icon, and opens the matching screen
 * when the tile is tapped. setMusicModelInfo must be called before any tap, because the click
 * handler reads the stored info.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvilin.kissone.DiscoActivity;
import com.jalvilin.kissone.MusicModelActivity;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.ShakeActivity;
import com.jalvilin.kissone.WSBaseActivity;
import com.jalvilin.kissone.dataModels.MusicModelInfo;

public class MusicModelCell extends FrameLayout implements View.OnClickListener {

    private MusicModelInfo info;
    private ImageView thumbIV;
    private TextView titleTV;
    private View bkContainer;

    public MusicModelCell(Context context) {
        super(context);
        initViews(context);
    }

    public MusicModelCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MusicModelCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_music_model, null);
        addView(view);
        bkContainer = view.findViewById(R.id.bkContainer);
        thumbIV = view.findViewById(R.id.thumb_iv);
        titleTV = view.findViewById(R.id.titleTv);
        // Only the inner background container takes clicks; taps elsewhere in the cell are not
        // handled here.
        bkContainer.setOnClickListener(this);
    }

    public void setMusicModelInfo(MusicModelInfo info) {
        this.info = info;
        setupViews();
    }

    private void setupViews() {
        this.titleTV.setText(info.name);

        // iconUrl holds a drawable resource id; 0 means none, so the current image is left as it
        // is.
        if (info.iconUrl != 0) {
            thumbIV.setImageResource(info.iconUrl);
        }
    }

    @Override
    public void onClick(View v) {
        // modelId picks the screen: 0 opens DiscoActivity, 1 opens MusicModelActivity and 2 opens
        // ShakeActivity, and any other id does nothing. The cast requires the cell's context to be
        // a WSBaseActivity.
        if (v.getId() == bkContainer.getId()) {
            if (info.modelId == 0) {
                WSBaseActivity baseActivity = (WSBaseActivity)getContext();
                baseActivity.startActivity(new Intent(baseActivity, DiscoActivity.class));
            }else if (info.modelId == 1) {
                WSBaseActivity baseActivity = (WSBaseActivity)getContext();
                baseActivity.startActivity(new Intent(baseActivity, MusicModelActivity.class));
            }else if (info.modelId == 2) {
                WSBaseActivity baseActivity = (WSBaseActivity)getContext();
                baseActivity.startActivity(new Intent(baseActivity, ShakeActivity.class));
            }
        }
    }
}
