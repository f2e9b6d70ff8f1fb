/*
 * Lays out a group's head icons in a two-column grid and marks the checked one with a larger
 * overlay image. setGroupCustomHeadInfo rebuilds one WSImageView per item plus the overlay and
 * sets iconsRebuilt. The next onLayout places each icon by its margins and then positions or hides
 * the overlay from the items' checked flags. Clicks only report the tapped index to listListener;
 * setSelectedAtIndex or clearupSelected rewrite the checked flags in the shared item list and move
 * or hide the overlay. groupCustomHeadInfo must be set before the first layout pass or any
 * selection call.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.dataModels.CustomHeadInfo;
import com.jalvilin.kissone.dataModels.GroupCustomHeadInfo;
import com.jalvilin.kissone.tools.Dimen;

import java.util.ArrayList;
import java.util.List;

public class CustomIconList extends RelativeLayout implements View.OnClickListener {


    public interface CustomIconListListener {
        void didSelectedAtIndex(int index, CustomIconList sender);
    }

    /**
     * Public, and read on each click; when it is null, taps are ignored.
     */
    public CustomIconListListener listListener;
    private GroupCustomHeadInfo groupCustomHeadInfo;

    /**
     * Icons are kept in item order, so position i matches getItems().get(i) and the tag set in
     * setupViews.
     */
    private List<WSImageView> imageViews = new ArrayList<>();
    private ImageView selectedView;
    // Set when setupViews rebuilds the icons, which then need their margins even when the size
    // has not changed.
    private boolean iconsRebuilt;

    public CustomIconList(Context context) {
        super(context);
        initViews(context);
    }

    public CustomIconList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CustomIconList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {


    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);


        // 布局imageView
        if (changed || iconsRebuilt) {
            iconsRebuilt = false;

            int viewWidth = Dimen.dpToPixel(96);
            // The horizontal gap splits the width left beside two 96dp columns into three gaps
            // (left, middle, right), and the vertical gap splits the height left below three rows
            // into four. With a 600px view and 96dp at 192px, width is 600 - 384 = 216 and xSpace
            // is 72.
            int width = (r - l) - viewWidth * 2;
            int xSpace = width / 3;
            int height = (b - t) - viewWidth * 3;
            int ySpace = height / 4;

            int size = imageViews.size();
            List<CustomHeadInfo> customHeadInfoList = groupCustomHeadInfo.getItems();
            WSImageView selectedImageView = null;

            for (int i = 0; i < size; i++) {

                CustomHeadInfo item = customHeadInfoList.get(i);
                WSImageView imageView = imageViews.get(i);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewWidth);

                // Even indices go in the left column and odd ones in the right, with i / 2 as the
                // row. With xSpace 72 and 192px icons, index 3 gets x = 1 * (192 + 72) + 72 = 336
                // and y = 192 + 2 * ySpace. With no rules set, RelativeLayout places each child at
                // its top-left margins.
                int x = (i % 2) * (viewWidth + xSpace) + xSpace;
                int y = (i / 2) * (viewWidth + ySpace) + ySpace;

                params.leftMargin = x;
                params.topMargin = y;

                imageView.setLayoutParams(params);

                // If several items are checked, the last one wins.
                if (item.checked) {
                    selectedImageView = imageView;
                }
            }

            if (selectedImageView != null) {
                // The overlay is 112dp, 16dp larger than an icon. It is centered on the checked
                // icon, so it sticks out 8dp on each side, and its origin is the center minus
                // 56dp.
                int targetViewWidth = Dimen.dpToPixel(112);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedImageView.getLayoutParams();
                int centetX = (int) (params.leftMargin + params.width * 0.5);
                int centetY = (int) (params.topMargin + params.height * 0.5);
                int originX = (int) (centetX - targetViewWidth * 0.5);
                int originY = (int) (centetY - targetViewWidth * 0.5);

                RelativeLayout.LayoutParams selectedLayoutParams = new RelativeLayout.LayoutParams(targetViewWidth, targetViewWidth);
                selectedLayoutParams.leftMargin = originX;
                selectedLayoutParams.topMargin = originY;

                if (selectedView != null) {
                    selectedView.setVisibility(View.VISIBLE);
                    selectedView.setLayoutParams(selectedLayoutParams);
                }

            } else {
                selectedView.setVisibility(View.INVISIBLE);
            }
        }
    }



    public void setGroupCustomHeadInfo(GroupCustomHeadInfo groupCustomHeadInfo) {
        this.groupCustomHeadInfo = groupCustomHeadInfo;

        setupViews();
    }


    private void setupViews() {
        // This also removes the old overlay, so a new one is made below.
        this.removeAllViews();
        imageViews.clear();

        List<CustomHeadInfo> customHeadInfoList = groupCustomHeadInfo.getItems();
        int size = customHeadInfoList.size();

        for (int i = 0; i < size;  i++) {
            CustomHeadInfo item = customHeadInfoList.get(i);

            WSImageView wsImageView = new WSImageView(getContext());
            wsImageView.setImageWithUrl(item.url, 0);
            // The position is stored as a string tag and parsed back in onClick to get the index.
            wsImageView.setTag("" + i);
            wsImageView.setOnClickListener(this);
            addView(wsImageView);

            imageViews.add(wsImageView);
        }

        // selectedView
        selectedView = new ImageView(getContext());
        selectedView.setImageResource(R.mipmap.selected);
        // Added last, so it draws above every icon.
        addView(selectedView);
        selectedView.setVisibility(View.INVISIBLE);
        iconsRebuilt = true;
    }

    /**
     * Places the overlay the same way onLayout does, from the icons' current layout params, so the
     * spot is right only after onLayout has set their margins. Unlike onLayout, it leaves
     * visibility to the caller.
     */
    private void layoutSelectedView() {

        List<CustomHeadInfo> customHeadInfoList = groupCustomHeadInfo.getItems();
        int size = imageViews.size();
        WSImageView selectedImageView = null;

        for (int i = 0; i < size; i++) {

            CustomHeadInfo item = customHeadInfoList.get(i);
            WSImageView imageView = imageViews.get(i);

            if (item.checked) {
                selectedImageView = imageView;
            }
        }

        if (selectedImageView != null) {
            int targetViewWidth = Dimen.dpToPixel(112);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedImageView.getLayoutParams();
            int centetX = (int) (params.leftMargin + params.width * 0.5);
            int centetY = (int) (params.topMargin + params.height * 0.5);
            int originX = (int) (centetX - targetViewWidth * 0.5);
            int originY = (int) (centetY - targetViewWidth * 0.5);

            RelativeLayout.LayoutParams selectedLayoutParams = new RelativeLayout.LayoutParams(targetViewWidth, targetViewWidth);
            selectedLayoutParams.leftMargin = originX;
            selectedLayoutParams.topMargin = originY;

            if (selectedView != null) {
                selectedView.setLayoutParams(selectedLayoutParams);
            }
        }
    }

    /**
     * Clears every item's checked flag in the shared list, so a later layout pass also keeps the
     * overlay hidden.
     */
    public void clearupSelected() {

        List<CustomHeadInfo> customHeadInfoList = groupCustomHeadInfo.getItems();
        int size = customHeadInfoList.size();

        for (int i = 0; i < size;  i++) {
            CustomHeadInfo item = customHeadInfoList.get(i);
            item.checked = false;
        }

        // unselect
        selectedView.setVisibility(View.INVISIBLE);
    }

    /**
     * Checks only the item at index and unchecks the rest; an index out of range leaves no item
     * checked.
     */
    public void setSelectedAtIndex(int index) {
        List<CustomHeadInfo> customHeadInfoList = groupCustomHeadInfo.getItems();
        int size = customHeadInfoList.size();

        for (int i = 0; i < size;  i++) {
            CustomHeadInfo item = customHeadInfoList.get(i);

            if (index == i) {
                item.checked = true;
            } else {
                item.checked = false;
            }
        }

        // selected
        layoutSelectedView();
        selectedView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The tag is the position string set in setupViews, so the cast and parse hold for icons
        // built there.
        String tag = (String) v.getTag();
        int index = Integer.parseInt(tag);

        // Selection is not changed here; the listener has to call setSelectedAtIndex to move the
        // overlay.
        if (listListener != null) {
            listListener.didSelectedAtIndex(index, this);
        }
    }

}
