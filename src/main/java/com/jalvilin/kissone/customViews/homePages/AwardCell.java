/*
 * Home page card that lists up to three gifts, each with a square-cornered logo, a name and a rank
 * label, under a title built from two string resources. Tapping the card opens a web page for the
 * signed-in user. The card's child views come from its inflated layout and are bound on the first
 * setGiftInfos call. Gift images load through WSImageView's Glide helper.
 */
package com.jalvilin.kissone.customViews.homePages;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.WebViewActivity;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.GiftInfo;
import com.jalvilin.kissone.tools.DateHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AwardCell extends ConstraintLayout implements View.OnClickListener{
    private List<GiftInfo> giftInfos;
    private TextView titleTV;
    private WSImageView logo1;
    private WSImageView logo2;
    private WSImageView logo3;
    private TextView giftTV1;
    private TextView giftTV2;
    private TextView giftTV3;
    private TextView rankingV1;
    private TextView rankingV2;
    private TextView rankingV3;
    private View cardView;

    public AwardCell(Context context) {
        super(context);
    }

    public AwardCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AwardCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initViews(){
        // titleTV serves as the already-bound flag; the views are found among this layout's own
        // children, so those children must exist before setGiftInfos is called.
        if (titleTV == null) {
            titleTV = findViewById(R.id.title_tv);
            logo1 = findViewById(R.id.logo1);
            logo2 = findViewById(R.id.logo2);
            logo3 = findViewById(R.id.logo3);
            // A radius of 0 overrides WSImageView's default of half the width, so the logos keep
            // square corners instead of becoming circles.
            logo1.setBorderRadius(0);
            logo2.setBorderRadius(0);
            logo3.setBorderRadius(0);
            giftTV1 = findViewById(R.id.gift_tv1);
            giftTV2 = findViewById(R.id.gift_tv2);
            giftTV3 = findViewById(R.id.gift_tv3);
            rankingV1 = findViewById(R.id.ranking_tv1);
            rankingV2 = findViewById(R.id.ranking_tv2);
            rankingV3 = findViewById(R.id.ranking_tv3);
            cardView = findViewById(R.id.card_view);
            cardView.setOnClickListener(this);
        }
    }

    /**
     * giftInfos must not be null; an empty list sets only the title, and entries after the third
     * are ignored.
     */
    public void setGiftInfos(List<GiftInfo> giftInfos) {
        this.giftInfos = giftInfos;
        initViews();
        Date cuDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(cuDate);
        int cuMonth = calendar.get(Calendar.MONTH);//从0开始，0代表1月
        String awardString = getContext().getString(R.string.award);
        DateHelper.getMonthString(getContext(), cuMonth);
        // The title is the cur_month string directly followed by the award string, with no
        // separator added.
        String title = getContext().getString(R.string.cur_month) + awardString;
        titleTV.setText(title);
        // Each gift slot is filled only when the list holds that gift; the others stay as they are.
        if(giftInfos.size() > 0){
            GiftInfo gift1 = giftInfos.get(0);
            // A placeholder of 0 means no placeholder image is shown while the logo loads.
            logo1.setImageWithUrl(gift1.giftImg,0);
            giftTV1.setText(gift1.giftName);
            rankingV1.setText(getContext().getString(R.string.gift1));
        }
        if(giftInfos.size() > 1){
            GiftInfo gift2 = giftInfos.get(1);
            logo2.setImageWithUrl(gift2.giftImg,0);
            giftTV2.setText(gift2.giftName);
            rankingV2.setText(getContext().getString(R.string.gift2));
        }
        if(giftInfos.size() > 2){
            GiftInfo gift3 = giftInfos.get(2);
            logo3.setImageWithUrl(gift3.giftImg,0);
            giftTV3.setText(gift3.giftName);
            rankingV3.setText(getContext().getString(R.string.gift3));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == cardView.getId()) {
            Context context = getContext();
            // The signed-in user's id is formatted with %d as the userId query parameter, so
            // userId must be an integer type and getUserInfo must return a user; the URL goes to
            // WebViewActivity under the webUrl extra.
            String url = String.format("%s?userId=%d", "http://203.0.113.18:9191/kistoy/gift/", AccountManager.getInstance().getUserInfo(getContext()).userId);
            Intent intent = new Intent(context,WebViewActivity.class);
            intent.putExtra("webUrl", url);
            context.startActivity(intent);
        }
    }
}
