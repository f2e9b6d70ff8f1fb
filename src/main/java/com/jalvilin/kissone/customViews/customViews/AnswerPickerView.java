/*
 * Shows one of three pickers for a KeglQuestionInfo answer and writes each change the user makes
 * back into that same object. setQuestionInfo chooses the widget from picker_type (0 date, 1 wheel
 * list, 2 time), hides the other two, and seeds the visible one from selectedDate or
 * selectedIndex. The picker callbacks then update selectedDate or selectedIndex in place and hand
 * the whole object to the registered AnswerPickerViewListener. setQuestionInfo must run before any
 * callback fires, because the handlers write into questionInfo.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.listener.OnItemSelectedListener;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.dataModels.KeglQuestionInfo;
import com.jalvilin.kissone.tools.DateHelper;

import java.util.Calendar;
import java.util.Date;

public class AnswerPickerView extends FrameLayout implements DatePicker.OnDateChangedListener, OnItemSelectedListener, TimePicker.OnTimeChangedListener {

    private DatePicker datePicker;
    private TimePicker timePicker;
    private WheelView wheelView;

    /**
     * Held by reference and changed in place by the picker callbacks, so the object the caller
     * passed in sees every edit.
     */
    private KeglQuestionInfo questionInfo;
    private AnswerPickerViewListener answerPickerViewListener;

    public interface AnswerPickerViewListener {
        void onUpdateQuestionInfo(KeglQuestionInfo questionInfo);
    }

    public AnswerPickerView(Context context) {
        super(context);
        initViews(context);
    }

    public AnswerPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AnswerPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }


    private void initViews(Context context){
        View view = View.inflate(context, R.layout.view_answer_picker_view, null);
        this.addView(view);

        datePicker = view.findViewById(R.id.date_picker);
        timePicker = view.findViewById(R.id.time_picker);
        wheelView = view.findViewById(R.id.wheel_view);
        // Hours are shown as 0-23, which matches the HH:mm pattern that onTimeChanged builds and
        // parses.
        timePicker.setIs24HourView(true);
    }

    public void setQuestionInfo(KeglQuestionInfo questionInfo) {
        this.questionInfo = questionInfo;

        // A picker_type other than 0, 1 or 2 leaves all three widgets as they were and attaches no
        // listener.
        if(questionInfo.picker_type == 0){
            datePicker.setVisibility(VISIBLE);
            timePicker.setVisibility(GONE);
            wheelView.setVisibility(GONE);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(questionInfo.selectedDate);
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, as DatePicker.init expects; onDateChanged adds 1 back
            // before formatting.
            int month = calendar.get(Calendar.MONTH);
            int date = calendar.get(Calendar.DATE);
            // Passing this as the listener makes onDateChanged run on each later date change.
            datePicker.init(year, month, date, this);
        }
        else if(questionInfo.picker_type == 1){
            datePicker.setVisibility(GONE);
            timePicker.setVisibility(GONE);
            wheelView.setVisibility(VISIBLE);

            // The wheel lists questionInfo.items in order, so selectedIndex is a position in that
            // list.
            ArrayWheelAdapter arrayWheelAdapter = new ArrayWheelAdapter(questionInfo.items);
            wheelView.setAdapter(arrayWheelAdapter);
            wheelView.setCyclic(false);
            wheelView.setOnItemSelectedListener(this);
            wheelView.setCurrentItem(questionInfo.selectedIndex);
        }
        else if(questionInfo.picker_type == 2){
            datePicker.setVisibility(GONE);
            timePicker.setVisibility(VISIBLE);
            wheelView.setVisibility(GONE);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(questionInfo.selectedDate);

            // Only the hour and minute are taken from selectedDate; its date part is not shown in
            // this mode.
            int hourOfDay = questionInfo.selectedDate.getHours();
            int minute = questionInfo.selectedDate.getMinutes();
            timePicker.setHour(hourOfDay);
            timePicker.setMinute(minute);

            timePicker.setOnTimeChangedListener(this);
        }
    }

    public void setAnswerPickerViewListener(AnswerPickerViewListener answerPickerViewListener) {
        this.answerPickerViewListener = answerPickerViewListener;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so month 0 and day 5 are written as 1-5 after the year; %d
        // adds no zero padding, and DateHelper parses the text with yyyy-MM-dd.
        String content = String.format("%d-%d-%d", year, monthOfYear + 1, dayOfMonth);
        Date date = DateHelper.stringToDate(content, "yyyy-MM-dd");
        questionInfo.selectedDate = date;
        updateData();
    }

    @Override
    public void onItemSelected(int index) {
        // index is the wheel position, which follows the order of questionInfo.items.
        questionInfo.selectedIndex = index;
        updateData();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // 09:05 is written as "9:5"; the text has no date part, so the stored Date holds only what
        // DateHelper parses with HH:mm.
        String content = String.format("%d:%d", hourOfDay, minute);
        Date date = DateHelper.stringToDate(content, "HH:mm");
        questionInfo.selectedDate = date;
        updateData();
    }


    private void updateData(){
        // The listener is optional; without one, edits still land in questionInfo but no one is
        // told.
        if(answerPickerViewListener != null){
            answerPickerViewListener.onUpdateQuestionInfo(questionInfo);
        }
    }


}
