/*
 * Home page banner that auto-plays a carousel of remote images and shows the current page in a
 * custom page control. Every constructor inflates and wires the layout. The pager changes page
 * every 3 s with a 0.5 s animation, and its built-in hint view is replaced by a delegate that
 * passes each new position to KOPageControl. setLunboInfos builds one image per entry, and tapping
 * an image opens that entry's target URL in WebViewActivity.
 */
package com.jalvilin.kissone.customViews.homePages;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jude.rollviewpager.HintView;
import com.jude.rollviewpager.RollPagerView;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.WebViewActivity;
import com.jalvilin.kissone.adapters.ImagePagerAdapter;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.dataModels.LunboInfo;

import java.util.ArrayList;
import java.util.List;

public class HomeBannerCell extends FrameLayout implements View.OnClickListener {
    private KOPageControl pageControl;
    private RollPagerView rollPagerView;
    private List<LunboInfo> lunboInfos;

    public HomeBannerCell(Context context) {
        super(context);
        initViews(context);
    }

    public HomeBannerCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HomeBannerCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        View parentView = View.inflate(context, R.layout.view_home_banner, null);
        addView(parentView);
        rollPagerView = parentView.findViewById(R.id.roll_pager_view);
        // Both values are in milliseconds: 3000 between pages and 500 for the slide animation.
        rollPagerView.setPlayDelay(3000);
        rollPagerView.setAnimationDurtion(500);
        // With the hint view removed, the delegate below is the only source of position updates;
        // its initView does nothing, and the page count is given to the page control in
        // setLunboInfos.
        rollPagerView.setHintView(null);
        rollPagerView.setHintViewDelegate(new RollPagerView.HintViewDelegate() {
            @Override
            public void setCurrentPosition(int position, HintView hintView) {
                Log.d("page", "pageIndex:" + position);
                bannerChangeAtIndex(position);
            }

            @Override
            public void initView(int length, int gravity, HintView hintView) {

            }
        });
        pageControl = parentView.findViewById(R.id.page_control);
    }

    public void setLunboInfos(List<LunboInfo> lunboInfos) {
        this.lunboInfos = lunboInfos;
        // Each call builds new image views and a new adapter, replacing the previous set.
        // lunboInfos must not be null, and an empty list gives an empty pager and a control with
        // zero pages.
        List<WSImageView> list = new ArrayList<>();
        for (int i = 0; i < lunboInfos.size(); i++) {
            LunboInfo lunboInfo = lunboInfos.get(i);
            WSImageView imageView = new WSImageView(getContext());
            imageView.setImageWithUrl(lunboInfo.imgUrl,0);
            // A radius of 0 keeps the banners rectangular instead of WSImageView's default
            // rounding at half the width.
            imageView.setBorderRadius(0);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            list.add(imageView);
            imageView.setOnClickListener(this);
            // The tag stores the list index as a string, which onClick parses back; for example,
            // the third banner carries "2" and opens lunboInfos.get(2).
            imageView.setTag(i + "");
        }
        ImagePagerAdapter adapter = new ImagePagerAdapter(list);
        rollPagerView.setAdapter(adapter);
        pageControl.setNumberOfPage(list.size());
    }

    private void bannerChangeAtIndex(int index){
        pageControl.setCurrentPage(index);
    }

    @Override
    public void onClick(View view) {
        // This cell is the click listener only for the banner images, so every click here carries
        // a numeric string tag that indexes the current lunboInfos.
        String tag = (String)view.getTag();
        int index = Integer.parseInt(tag);
        LunboInfo lunboInfo = lunboInfos.get(index);
        Context context = getContext();
        Intent intent = new Intent(context,WebViewActivity.class);
        intent.putExtra("webUrl", lunboInfo.imgGoto);
        context.startActivity(intent);
    }

    private void gotoMiniProgram() {
        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), "YOUR_WECHAT_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ID";
        req.miniprogramType = 0;   //正式版
        api.sendReq(req);
    }
}
