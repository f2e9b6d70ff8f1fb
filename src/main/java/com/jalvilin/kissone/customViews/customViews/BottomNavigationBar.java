/*
 * Keeps a bar view sized to the window's bottom system inset, so content can sit above the system
 * navigation bar. On creation it inflates its layout and registers an insets listener on the
 * activity's decor view. Each time insets are applied, the listener sets the bar's height to the
 * bottom inset. The context passed in must be an Activity, or the cast in initViews fails.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jalvilin.kissone.R;

public class BottomNavigationBar extends FrameLayout {

    private View navigationView;

    public BottomNavigationBar(Context context) {
        super(context);
        initViews(context);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_bottom_navigation_bar, null);
        this.addView(view);

        navigationView = view.findViewById(R.id.navigation_bar);

        // 注意这里拿到的decorView是setContentView所设置的View的父亲View
        View decorView = ((Activity) context).getWindow().getDecorView();
        // ViewCompat keeps one insets listener per view, so this replaces any listener already set
        // on the decor view through ViewCompat.
        ViewCompat.setOnApplyWindowInsetsListener(decorView, new androidx.core.view.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Log.d("compat", "onApplyWindowInsets");
                int bottom = insets.getSystemWindowInsetBottom();
                navigationBarStatusChange(bottom);

                // 这里要将Insets分发下去，而不是只消耗而不分发
                return ViewCompat.onApplyWindowInsets(v, insets);
            }
        });
    }

    private void navigationBarStatusChange(int bottom) {
        // Clamped to at least 1 pixel, so a zero inset gives a 1px bar; a height of 0 would mean
        // match constraints in ConstraintLayout.
        bottom = Math.max(1, bottom);

        // The cast requires the inflated navigation_bar to be a direct child of a
        // ConstraintLayout.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) navigationView.getLayoutParams();
        layoutParams.height = bottom;
        navigationView.setLayoutParams(layoutParams);
    }

}
