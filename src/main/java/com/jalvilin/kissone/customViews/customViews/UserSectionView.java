/*
 * A ConstraintLayout section header whose title and more views are found by id among its own
 * children the first time setTitle runs, after which the title text is set.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvilin.kissone.R;

public class UserSectionView extends ConstraintLayout {

    private TextView titleTV;
    private View moreBtn;

    public UserSectionView(Context context) {
        super(context);
    }

    public UserSectionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public UserSectionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Child views come from the enclosing layout, so they are looked up lazily
    private void initViews()
    {
        if (titleTV == null)
        {
            // findViewById searches this view and its descendants and returns null if title_tv is
            // absent, in which case setTitle throws.
            titleTV = this.findViewById(R.id.title_tv);
        }

        if (moreBtn == null)
        {
            moreBtn = this.findViewById(R.id.more_btn);
        }

    }

    public void setTitle(String title)
    {
        // The lookup runs here rather than in the constructors, because the XML children are added
        // only after the constructor returns.
        initViews();
        titleTV.setText(title);
    }
}
