package com.jalvilin.kissone.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports the soft keyboard height in px: how far the bottom of the window's visible frame is
 * above the lowest bottom seen (0 when the keyboard is hidden). It is set up on the decor view,
 * so it can be created in onCreate; the listener runs on the UI thread after each layout that
 * changes the height.
 */
public class HeightProvider implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface HeightListener {
        void onHeightChanged(int height);
    }

    private final Activity activity;
    private View rootView;
    private HeightListener listener;
    private int maxBottom;
    private int lastHeight;

    public HeightProvider(Activity activity) {
        this.activity = activity;
    }

    public HeightProvider init() {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        return this;
    }

    public void setHeightListener(HeightListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        maxBottom = Math.max(maxBottom, rect.bottom);
        int height = maxBottom - rect.bottom;
        if (height != lastHeight) {
            lastHeight = height;
            if (listener != null) {
                listener.onHeightChanged(height);
            }
        }
    }
}
