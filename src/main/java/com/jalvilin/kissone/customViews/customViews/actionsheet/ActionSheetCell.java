/*
 * One row of an action sheet: it inflates a cell layout holding a left icon, a title and a right
 * icon, fills them from an ActionSheetItem, and reports taps through a TouchButton listener.
 * setActionSheetItem must run before touches are handled, since it decides whether the inflated
 * root gets this cell as its touch listener. onTouch switches the background to the highlight
 * color on press and back to the normal color on release or cancel. It fires the listener only
 * when the finger lifts inside the cell's bounds.
 */
package com.jalvilin.kissone.customViews.customViews.actionsheet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.customViews.customViews.TouchButton;
import com.jalvilin.kissone.enums.ButtonState;

public class ActionSheetCell extends FrameLayout implements View.OnTouchListener {

    private ImageView logoIV;
    private TextView titleTV;
    private ImageView rightIV;

    private View rootView;
    /**
     * Both fields hold color resource ids, not color values; setButtonState resolves them through
     * the context resources on each call.
     */
    private int normalBkColor = R.color.white;
    private int highlightBkColor = R.color.line_color;
    private ActionSheetItem actionSheetItem;
    /**
     * The owner sets this before display; onTouch checks it for null, so a cell without a listener
     * still highlights but reports nothing.
     */
    public TouchButton.TouchButtonListener listener;

    public ActionSheetCell(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public ActionSheetCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ActionSheetCell(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The layout is inflated without a parent and then added, so the cell is a frame wrapping one
     * child; the three views are looked up on that child.
     */
    private void initViews(Context context) {
        View v = View.inflate(context, R.layout.cell_action_sheet, null);
        addView(v);
        rootView = v;
        logoIV = v.findViewById(R.id.cell_logo);
        titleTV = v.findViewById(R.id.cell_title);
        rightIV = v.findViewById(R.id.cell_right_logo);
    }

    /**
     * Any state other than STATE_NORMAL, including null, gets the highlight color.
     */
    public void setButtonState(ButtonState state) {
        if (state == ButtonState.STATE_NORMAL) {
            this.setBackgroundColor(getContext().getResources().getColor(normalBkColor));
        } else if (state == ButtonState.STATE_HIGHT_LIGHT) {
            this.setBackgroundColor(getContext().getResources().getColor(highlightBkColor));
        } else {
            this.setBackgroundColor(getContext().getResources().getColor(highlightBkColor));
        }
    }

    public void setActionSheetItem(ActionSheetItem item) {
        this.actionSheetItem = item;
        // A resource id of zero means no icon, and GONE collapses the view so the title takes its
        // space.
        if (item.logoId != 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), item.logoId);
            logoIV.setImageBitmap(bitmap);

            // The icon view is sized at 1.5 times the decoded bitmap, so a 24 by 32 pixel bitmap
            // gives a 36 by 48 view, with fractions truncated by the cast. The cast to
            // LinearLayout params relies on the icon's parent in the inflated layout being a
            // LinearLayout.
            int logoWidth = (int) (bitmap.getWidth() * 1.5f);
            int logoHeight = (int) (bitmap.getHeight() * 1.5f);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) logoIV.getLayoutParams();
            layoutParams.width = logoWidth;
            layoutParams.height = logoHeight;
            logoIV.setLayoutParams(layoutParams);

            logoIV.setVisibility(View.VISIBLE);
        } else {
            logoIV.setVisibility(View.GONE);
        }

        if (item.rightLogoId != 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), item.rightLogoId);
            rightIV.setImageBitmap(bitmap);

            int logoWidth = (int) (bitmap.getWidth() * 1.5f);
            int logoHeight = (int) (bitmap.getHeight() * 1.5f);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rightIV.getLayoutParams();
            layoutParams.width = logoWidth;
            layoutParams.height = logoHeight;
            rightIV.setLayoutParams(layoutParams);

            rightIV.setVisibility(View.VISIBLE);
        } else {
            rightIV.setVisibility(View.GONE);
        }

        titleTV.setText(item.title);

        // Items that cannot be selected get no touch listener, so they neither highlight nor fire
        // the listener.
        if (item.canSelected) {
            rootView.setOnTouchListener(this);
        } else {
            rootView.setOnTouchListener(null);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        int w = getWidth();
        int h = getHeight();

        if (action == MotionEvent.ACTION_DOWN)
            setButtonState(ButtonState.STATE_HIGHT_LIGHT);
        else if (action == MotionEvent.ACTION_CANCEL)
            setButtonState(ButtonState.STATE_NORMAL);

        // The coordinates are relative to the touched root view and are compared with this cell's
        // width and height. A release on an edge or outside counts as no tap, so dragging off and
        // lifting only restores the color.
        if (action == MotionEvent.ACTION_UP) {
            setButtonState(ButtonState.STATE_NORMAL);
            if (x > 0 && x < w && y > 0 && y < h) {
                if (listener != null) listener.touchButtonClick(this);
            }
        }
        // Returning true consumes the whole gesture, which keeps the later MOVE and UP events
        // coming to this listener after DOWN.
        return true;
    }
}
