/*
 * Stand-in for com.bigkoo.pickerview.lib.WheelView (the library is not served by Maven Central),
 * written from AnswerPickerView's calls: a vertical wheel of text rows. Dragging scrolls it; on
 * release it settles on the row nearest the centre and reports that index to the listener. A tap
 * above or below the centre moves there. Cyclic (the default) wraps past either end.
 */
package com.bigkoo.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.listener.OnItemSelectedListener;

public class WheelView extends View {

    private static final int VISIBLE_ROWS = 5;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private final float mRowHeight;
    private final int mTouchSlop;

    private ArrayWheelAdapter mAdapter;
    private OnItemSelectedListener mListener;
    private boolean mCyclic = true;
    private int mCurrent;
    private float mOffset;      // scroll in px away from mCurrent, positive = towards later items
    private float mLastY;
    private float mDownY;
    private boolean mMoved;

    public WheelView(Context context) {
        this(context, null);
    }

    /**
     * Reads no XML attributes and fixes the row height at 36dp and the text at 18dp. The library's
     * WheelView takes its text size, colours and gravity from attributes and setters.
     */
    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRowHeight = 36 * density;
        mTextPaint.setTextSize(18 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(Color.LTGRAY);
        mLinePaint.setStrokeWidth(density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    public void setAdapter(ArrayWheelAdapter adapter) {
        mAdapter = adapter;
        mCurrent = 0;
        mOffset = 0;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    /** Selects the item without reporting it. */
    public void setCurrentItem(int index) {
        mCurrent = index;
        mOffset = 0;
        invalidate();
    }

    private int count() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (mRowHeight * VISIBLE_ROWS), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - mRowHeight / 2, getWidth(), centerY - mRowHeight / 2, mLinePaint);
        canvas.drawLine(0, centerY + mRowHeight / 2, getWidth(), centerY + mRowHeight / 2, mLinePaint);
        if (count == 0) {
            return;
        }
        int shift = Math.round(mOffset / mRowHeight);
        float rest = mOffset - shift * mRowHeight;
        int half = VISIBLE_ROWS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = mCurrent + shift + i;
            if (mCyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            float y = centerY + i * mRowHeight - rest;
            boolean centre = i == 0;
            mTextPaint.setColor(centre ? Color.BLACK : Color.GRAY);
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            canvas.drawText(String.valueOf(mAdapter.getItem(index)), getWidth() / 2f,
                    y - (fm.ascent + fm.descent) / 2, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = event.getY();
                mMoved = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mMoved = true;
                }
                mOffset += mLastY - event.getY();
                mLastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!mMoved) {
                    // A tap moves by the rows between the centre and the tapped point.
                    mOffset = Math.round((event.getY() - getHeight() / 2f) / mRowHeight) * mRowHeight;
                }
                settle();
                return true;
            case MotionEvent.ACTION_CANCEL:
                settle();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Jumps straight to the target row, with no fling momentum and no animated snap. The library
     * keeps scrolling after a fling and animates the final move to the nearest row.
     */
    private void settle() {
        int count = count();
        int target = mCurrent + Math.round(mOffset / mRowHeight);
        if (mCyclic) {
            target = ((target % count) + count) % count;
        } else {
            target = Math.max(0, Math.min(count - 1, target));
        }
        mOffset = 0;
        boolean changed = target != mCurrent;
        mCurrent = target;
        invalidate();
        if (changed && mListener != null) {
            final int selected = target;
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onItemSelected(selected);
                }
            });
        }
    }
}
