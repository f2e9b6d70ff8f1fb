/*
 * Shows one question as a title line and a value line. The value is formatted from the question's
 * picker type as a date, a chosen list item or a time.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.dataModels.KeglQuestionInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QuestionCVCell extends FrameLayout {
    private TextView titleTV;
    private TextView valueTV;

    public QuestionCVCell(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public QuestionCVCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public QuestionCVCell(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_question_cv_cell, null);
        this.addView(view);

        this.titleTV = view.findViewById(R.id.title_tv);
        this.valueTV = view.findViewById(R.id.value_tv);
    }

    public void setQuestionInfo(KeglQuestionInfo info) {
        String finalTitle = info.title;
        // unit must not be null. A title "Weight" with unit "kg" becomes "Weight(kg)", and an
        // empty unit leaves the title as it is.
        if (info.unit.length() > 0) {
            finalTitle = String.format("%s(%s)", info.title, info.unit);
        }

        this.titleTV.setText(finalTitle);
        // Any picker_type other than 0, 1 or 2 leaves the value text unchanged.
        if (info.picker_type == 0) {
            // SimpleDateFormat uses the device's default locale and time zone here.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
            Date date = info.selectedDate;
            String dateStr = dateFormat.format(date);
            this.valueTV.setText(dateStr);
        }
        else if (info.picker_type == 1) {
            int index = info.selectedIndex;
            // selectedIndex must be a valid position in items, or get throws.
            String item = info.items.get(index);
            this.valueTV.setText(item);
        }
        else if (info.picker_type == 2) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH时mm分");
            Date date = info.selectedDate;
            String dateStr = dateFormat.format(date);
            this.valueTV.setText(dateStr);
        }
    }
}
