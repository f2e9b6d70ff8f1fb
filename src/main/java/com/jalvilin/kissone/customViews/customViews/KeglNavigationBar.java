/*
 * Builds a top navigation bar from view_kegl_custom_navigation: a status-bar spacer, a title, a
 * left image button, a right image button, a right text button and a bottom divider line.
 * initViews sizes the spacer to the status bar height, wires all three buttons to this view's
 * onClick, hides the divider and makes the background transparent. Clicks are routed by view id to
 * an optional KeglNavigationBarListener. The setters change the title, images and texts, and the
 * two right-side setters also make their button visible.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.customViews.extentions.WSImageView;
import com.jalvilin.kissone.tools.Dimen;

public class KeglNavigationBar extends FrameLayout implements View.OnClickListener {

    private TextView mTitleTextView;
    private View mBarLine;
    private View mLeftItem;
    private View mRightItem;
    private View mRightTextItem;

    private ImageView mLeftImageView;
    private WSImageView mRightImageView;
    private TextView mRightTextView;

    private View rootView;

    public KeglNavigationBarListener mListener;
    public boolean hiddenBarLine;
    public String title;

    public KeglNavigationBar(Context context) {
        super(context);
        initViews(context);
    }

    public KeglNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public KeglNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.view_kegl_custom_navigation, null);
        this.rootView = rootView;
        addView(rootView);

        // The spacer's height is replaced with Dimen.getStatusBarHeight. The cast requires
        // status_bar's parent in the layout to be a ConstraintLayout.
        View statusBar = rootView.findViewById(R.id.status_bar);
        int statusBarHeight = Dimen.getStatusBarHeight(context);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) statusBar.getLayoutParams();
        params.height = statusBarHeight;
        statusBar.setLayoutParams(params);

        mTitleTextView = rootView.findViewById(R.id.navi_title);
        mLeftItem = rootView.findViewById(R.id.navi_left_item);
        mLeftItem.setOnClickListener(this);
        mRightItem = rootView.findViewById(R.id.navi_right_item);
        mRightItem.setOnClickListener(this);
        mBarLine = rootView.findViewById(R.id.bar_line);
        mLeftImageView = rootView.findViewById(R.id.navi_left_image_view);
        mRightImageView = rootView.findViewById(R.id.navi_right_image_view);

        mRightTextItem = rootView.findViewById(R.id.navi_right_text_item);
        mRightTextView = rootView.findViewById(R.id.navi_right_text_view);
        mRightTextItem.setOnClickListener(this);

        setHiddenBarLine(true);
        rootView.setBackgroundResource(R.color.transparentColor);
    }

    @Override
    public void onClick(View view) {
        // The right image item and the right text item both report through rightButtonClick. The
        // listener tells them apart by the view passed in, whose id is navi_right_item or
        // navi_right_text_item.
        if (view.getId() == R.id.navi_left_item) {
            if (mListener != null) {
                mListener.leftButtonClick(view);
            }
        }
        else if (view.getId() == R.id.navi_right_item) {
            if (mListener != null) {
                mListener.rightButtonClick(view);
            }
        }
        else if (view.getId() == R.id.navi_right_text_item) {
            if (mListener != null) {
                mListener.rightButtonClick(view);
            }
        }
    }

    public void setTitle(String title) {
        this.title = title;
        mTitleTextView.setText(title);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as an
     * unknown color name or a hex value without a leading #.
     */
    public void setTitle(String title, String color) {
        this.title = title;
        mTitleTextView.setText(title);
        mTitleTextView.setTextColor(Color.parseColor(color));
    }

    /**
     * Returns the last string passed to setTitle, not the text view's current content, and null
     * until setTitle is called.
     */
    public String getTitle() {
        return title;
    }

    public void setHiddenBarLine(boolean hidden) {
        this.hiddenBarLine = hidden;
        if (hiddenBarLine) {
            mBarLine.setVisibility(View.GONE);
        }
        else {
            mBarLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public void setLeftBarItemVisible(int visible) {
        mLeftItem.setVisibility(visible);
    }

    public void setRightItemText(String text) {
        mRightTextView.setText(text);
        mRightTextItem.setVisibility(View.VISIBLE);
    }

    public void setmRightTextColor(int color) {
        mRightTextView.setTextColor(color);
    }

    public TextView getRightTextView() {
        return mRightTextView;
    }

    /**
     * width and height are applied as given, in pixels with no dp conversion. The cast requires
     * the image view's parent to be a FrameLayout.
     */
    public void setLeftImageResId(int resId, int width, int height) {
        mLeftImageView.setImageResource(resId);
        LayoutParams params = (LayoutParams) mLeftImageView.getLayoutParams();
        params.width = width;
        params.height = height;
        mLeftImageView.setLayoutParams(params);
    }

    public void setLeftImageResId(int reid) {
        mLeftImageView.setImageResource(reid);
    }

    public void setRightImageUrl(String url, int resId) {
        mRightImageView.setImageWithUrl(url, resId);
        mRightItem.setVisibility(View.VISIBLE);

    }

    public interface KeglNavigationBarListener {

        void rightButtonClick(View view);
        void leftButtonClick(View view);
    }
}
