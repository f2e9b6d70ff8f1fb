/*
 * A top navigation bar with a status-bar spacer, a title, a left button, and a right button that
 * shows either an image or text. initViews inflates the layout, sizes the spacer to the status bar
 * height, and routes clicks on the left item, right image item and right text item to onClick,
 * which forwards them to mListener. Setters change the title, icons, the line under the bar and
 * the background, and keep the last title, style and line state in public fields. Within this
 * class, the right image item is shown only by the setRightImageResId calls, and the text item
 * only by setRightItemText.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.tools.Dimen;

public class CustomNavigationBar extends FrameLayout implements View.OnClickListener {

    public enum NaviBarStyle {
        NaviBarStyleDefault,
        NaviBarStyleLight,
        NaviBarStyleTransparent,
    }

    public interface CustomNavigationBarListener {
        void leftButtonClick(View onClickView);
        void rightButtonClick(View onClickView);
    }

    private View rootView;
    private View mLeftItem;
    private View mRightItem;
    private View mRightTextItem;
    private TextView mTitleTextView;
    private TextView mRightTextView;
    private View mBarLine;
    private ImageView mLeftImageView;
    private ImageView mRightImageView;
    /**
     * Public and optional: without a listener, taps on the bar's items do nothing.
     */
    public CustomNavigationBarListener mListener;

    /**
     * These public fields only record the last values passed to the setters; assigning them
     * directly changes nothing on screen.
     */
    public boolean hiddenBarLine;
    public String title;
    public NaviBarStyle barStyle;

    @Override
    public void onClick(View v) {

        // The right image item and the right text item both call rightButtonClick; the View passed
        // in lets the listener tell them apart by id.
        if (v.getId() == R.id.navi_left_item) {

            if (mListener != null) {
                mListener.leftButtonClick(v);
            }

        } else if (v.getId() == R.id.navi_right_item) {

            if (mListener != null) {
                mListener.rightButtonClick(v);
            }

        } else if (v.getId() == R.id.navi_right_text_item) {

            if (mListener != null) {
                mListener.rightButtonClick(v);
            }

        }
    }

    public CustomNavigationBar(Context context) {
        super(context);
        initViews(context);
    }

    public CustomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CustomNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {

        View view = View.inflate(context, R.layout.view_custom_navigation, null);
        this.addView(view);

        rootView = view;

        // 设置状态栏高度
        View statusBar = view.findViewById(R.id.status_bar);
        // The spacer height is set once, here; the cast requires status_bar to sit in a
        // ConstraintLayout.
        int statusHeight = Dimen.getStatusBarHeight(context);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) statusBar.getLayoutParams();
        layoutParams.height = statusHeight;
        statusBar.setLayoutParams(layoutParams);

        mTitleTextView = view.findViewById(R.id.navi_title);
        mLeftItem = view.findViewById(R.id.navi_left_item);
        mLeftItem.setOnClickListener(this);
        mRightItem = view.findViewById(R.id.navi_right_item);
        mRightItem.setOnClickListener(this);
        mBarLine = view.findViewById(R.id.bar_line);
        mLeftImageView = view.findViewById(R.id.navi_left_image_view);
        mRightImageView = view.findViewById(R.id.navi_right_image_view);
        mRightTextItem = view.findViewById(R.id.navi_right_text_item);
        mRightTextView = view.findViewById(R.id.navi_right_text_view);
        mRightTextItem.setOnClickListener(this);
    }

    public void setTitle(String title) {
        this.title = title;
        mTitleTextView.setText(title);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it can't parse.
     */
    public void setTitle(String title, String colorString) {
        this.title = title;
        mTitleTextView.setText(title);
        mTitleTextView.setTextColor(Color.parseColor(colorString));
    }

    public void setTitle(String title, int color) {
        this.title = title;
        mTitleTextView.setText(title);
        mTitleTextView.setTextColor(color);
    }

    public TextView getTitleView() {
        return mTitleTextView;
    }

    public String getTitle () {
        return this.title;
    }

    public void setHiddenBarLine(boolean hiddenBarLine) {

        this.hiddenBarLine = hiddenBarLine;

        if (hiddenBarLine) {
            mBarLine.setVisibility(View.GONE);
        } else {
            mBarLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setLeftBarItemVisible(int visible) {
        mLeftItem.setVisibility(visible);
    }

    /**
     * Light only swaps the back icon, while Default and Transparent also hide the line and clear
     * the background. No style restores the line or background, so switching from Default to Light
     * keeps them hidden.
     */
    public void setBarStyle(NaviBarStyle barStyle) {
        this.barStyle = barStyle;

        if (barStyle == NaviBarStyle.NaviBarStyleLight) {
            mLeftImageView.setImageResource(R.mipmap.navi_back);
        }

        if (barStyle == NaviBarStyle.NaviBarStyleDefault) {
            mLeftImageView.setImageResource(R.mipmap.navi_back3);
            setHiddenBarLine(true);
            rootView.setBackgroundResource(R.color.transparentColor);
        } else if (barStyle == NaviBarStyle.NaviBarStyleTransparent) {
            mLeftImageView.setImageResource(R.mipmap.navi_back);
            setHiddenBarLine(true);
            rootView.setBackgroundResource(R.color.transparentColor);
        }
    }

    public void setRightImageResId(int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(),id);

        // The display size in dp is half the bitmap's pixel size plus 2, then converted to px: a
        // 48x40 bitmap becomes 26x22 dp.
        int width = (int) (bitmap.getWidth() * 0.5 + 2);
        int height = (int) (bitmap.getHeight() * 0.5 + 2);

        int widthPx = Dimen.dpToPixel(width);
        int heightPx = Dimen.dpToPixel(height);

        mRightImageView.setImageBitmap(bitmap);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mRightImageView.getLayoutParams();
        layoutParams.width = widthPx;
        layoutParams.height = heightPx;

        mRightImageView.setLayoutParams(layoutParams);
        mRightItem.setVisibility(View.VISIBLE);
    }

    /**
     * width and height are used as raw pixels here, unlike the one-argument version, which
     * converts from dp.
     */
    public void setRightImageResId(int id, int width, int height) {

        mRightImageView.setImageResource(id);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mRightImageView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;

        mRightImageView.setLayoutParams(layoutParams);
        mRightItem.setVisibility(View.VISIBLE);
    }

    public void setRightImageResId(int id, int width, int height, int fillColor) {

        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(),id);
        mRightImageView.setImageBitmap(bitmap);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mRightImageView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;

        // The filter stays on mRightImageView, so images set later through the other overloads are
        // tinted as well.
        mRightImageView.setColorFilter(fillColor);

        mRightImageView.setLayoutParams(layoutParams);
        mRightItem.setVisibility(View.VISIBLE);
    }




    /**
     * Null or empty text hides the whole text item; any other text shows it.
     */
    public void setRightItemText(String text) {
        if (TextUtils.isEmpty(text)) {
            mRightTextItem.setVisibility(View.GONE);
        } else {
            mRightTextView.setText(text);
            mRightTextItem.setVisibility(View.VISIBLE);
        }
    }

    public void setmRightTextColor(int color) {
        mRightTextView.setTextColor(color);
    }

    public TextView getRightTextView() {
        return mRightTextView;
    }

    /**
     * width and height are raw pixels.
     */
    public void setLeftImageResId(int id, int width, int height) {
        mLeftImageView.setImageResource(id);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mLeftImageView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        mLeftImageView.setLayoutParams(layoutParams);
    }

    public void setLeftImageResId(int id) {
        mLeftImageView.setImageResource(id);
    }

    public void setLeftImageResIdWithWhite(int id) {
        mLeftImageView.setImageResource(id);
        // The white filter stays set, so images from later setLeftImageResId calls are drawn white
        // too.
        mLeftImageView.setColorFilter(Color.WHITE);
    }

}
