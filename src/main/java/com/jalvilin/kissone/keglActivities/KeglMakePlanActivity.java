/*
 * Runs the plan questionnaire: each question from KeglQuestionManager gets its own page in a
 * ViewPager, and one shared AnswerPickerView below the pager edits the current question. Swipes
 * and the previous/next buttons both go through updateIndex, which stores currentIndex and
 * refreshes the page counter, the button states and the picker. Picker edits come back through
 * onUpdateQuestionInfo and are redrawn in the matching page cell. On the last page, next counts
 * the answers into a plan type, takes the time chosen on the last question and opens
 * KeglPlanedActivity in new-plan mode.
 */
package com.jalvilin.kissone.keglActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.WSBaseActivity;
import com.jalvilin.kissone.adapters.QuestionPagerAdapter;
import com.jalvilin.kissone.customViews.customViews.AnswerPickerView;
import com.jalvilin.kissone.customViews.customViews.KeglNavigationBar;
import com.jalvilin.kissone.customViews.customViews.QuestionCVCell;
import com.jalvilin.kissone.dataModels.KeglQuestionInfo;
import com.jalvilin.kissone.dataModels.KeglTrainInfo;
import com.jalvilin.kissone.enums.KeglType;
import com.jalvilin.kissone.managers.KeglQuestionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class KeglMakePlanActivity extends WSBaseActivity implements View.OnClickListener, AnswerPickerView.AnswerPickerViewListener {
    private KeglNavigationBar navigationBar;
    private ViewPager viewPager;
    private TextView preBtn;
    private TextView nextBtn;
    private TextView indexPageTV;

    /**
     * Questions in page order; the pages, the picker and the answer tally all index into this one
     * list.
     */
    private List<KeglQuestionInfo> questionInfos;
    /**
     * Runs parallel to questionInfos: cell i shows question i, so one pager position indexes both
     * lists.
     */
    private List<QuestionCVCell> listViews;
    /**
     * Page shown right now, written only by updateIndex; the button handlers step from it.
     */
    private int currentIndex;

    private AnswerPickerView answerPickerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kegl_make_plan);

        initViews();

        initData();
    }

    private void initViews() {
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.mListener = new KeglNavigationBar.KeglNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                finish();
            }

            @Override
            public void rightButtonClick(View view) {

            }
        };

        viewPager = findViewById(R.id.viewPager);
        preBtn = findViewById(R.id.pre_btn);
        nextBtn = findViewById(R.id.next_btn);
        indexPageTV = findViewById(R.id.page_index_tv);

        answerPickerView = findViewById(R.id.question_picker_view);
        // Edits made in the picker return through onUpdateQuestionInfo so the visible page can be
        // refreshed.
        answerPickerView.setAnswerPickerViewListener(this);

        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
    }

    private void initData() {
        questionInfos = KeglQuestionManager.getInstance().getItems(this);

        listViews  = new ArrayList<QuestionCVCell>();
        // Builds one cell per question up front, so the adapter gets a fixed list of views whose
        // order matches questionInfos.
        for (int i = 0; i < questionInfos.size(); i++) {
            KeglQuestionInfo questionInfo = questionInfos.get(i);
            QuestionCVCell cvCell = new QuestionCVCell(this);
            cvCell.setQuestionInfo(questionInfo);
            listViews.add(cvCell);
        }

        viewPager.setAdapter(new QuestionPagerAdapter(listViews));
        // Swipes go through setSelectedIndex, so swiping and the buttons leave currentIndex, the
        // counter and the picker in the same state.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setSelectedIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Needs at least one question, because updateIndex reads questionInfos.get(0).
        updateIndex(0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == preBtn.getId()) {
            preButtonClicked();
        } else if (v.getId() == nextBtn.getId()) {
            nextButtonClicked();
        }
    }

    private void setSelectedIndex(int index) {
        updateIndex(index);
    }

    private void preButtonClicked() {
        // Has no lower bound check of its own; it relies on updateIndex making preBtn unclickable
        // on index 0, so preIndex does not become -1.
        int preIndex = currentIndex - 1;
        updateIndex(preIndex);
        viewPager.setCurrentItem(preIndex);
    }

    private void nextButtonClicked() {
        // Below the last page this just advances; only on the last page does the code fall through
        // and build the plan.
        if (currentIndex < questionInfos.size() - 1) {
            int nextIndex = currentIndex + 1;
            updateIndex(nextIndex);
            viewPager.setCurrentItem(nextIndex);
            return;
        }

        // This activity is not finished here, so it stays under KeglPlanedActivity; that screen's
        // replan button looks for it on the stack.
        KeglTrainInfo trainInfo = getTrainInfo();

        Intent intent = new Intent(this, KeglPlanedActivity.class);
        intent.putExtra("trainInfo", trainInfo);
        intent.putExtra("isDonePlaned", false);
        startActivity(intent);
    }

    private void updateIndex(int index) {
        currentIndex = index;

        // Counter is one-based, e.g. index 2 of 10 questions shows "3/10".
        String indexStr = "" + (index + 1) + "/" + questionInfos.size();
        indexPageTV.setText(indexStr);

        if (index == 0) {
            preBtn.setClickable(false);
        } else {
            preBtn.setClickable(true);
        }

        // On the last page the next button is relabelled as done, which matches nextButtonClicked
        // switching to plan creation there.
        if (index == questionInfos.size() - 1) {
            nextBtn.setText(R.string.done);
        } else {
            nextBtn.setText(R.string.next_question);
        }

        KeglQuestionInfo questionInfo = questionInfos.get(index);
        answerPickerView.setQuestionInfo(questionInfo);
    }

    @Override
    public void onUpdateQuestionInfo(KeglQuestionInfo questionInfo) {
        // Takes the position from the pager rather than the currentIndex field (the local shadows
        // it), so the cell updated is the one being shown.
        int currentIndex = viewPager.getCurrentItem();
        QuestionCVCell cvCell = listViews.get(currentIndex);
        cvCell.setQuestionInfo(questionInfo);
    }

    private KeglTrainInfo getTrainInfo() {
        int drillType = getKeglType();

        int lastIndex = questionInfos.size() - 1;
        KeglQuestionInfo lastQuestionInfo = questionInfos.get(lastIndex);
        // Uses the 24-hour pattern, so a last answer of 7:05 pm becomes "19:05".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        String time = simpleDateFormat.format(lastQuestionInfo.selectedDate);

        KeglTrainInfo trainInfo = new KeglTrainInfo();
        trainInfo.keglType = drillType;
        trainInfo.trainTime = time;
        // Every plan built here has a fixed period of 56.
        trainInfo.period = 56;

        return trainInfo;
    }

    private int getKeglType() {
        int controlCount = getCountForAnswer(0);
        int baofalCount = getCountForAnswer(1);
        int nailiaCount = getCountForAnswer(2);

        int maxCount = Math.max(controlCount, baofalCount);
        maxCount = Math.max(maxCount, nailiaCount);

        // Ties go to the first type in this order: counts 2, 2, 1 give the control type, and
        // counts 1, 3, 3 give the second type.
        if (maxCount == controlCount) {
            return KeglType.KeglTypeControl.getCode();
        } else if (maxCount == baofalCount) {
            return KeglType.KeglTypeBaofa.getCode();
        } else {
            return KeglType.KeglTypeNaili.getCode();
        }
    }

    private int getCountForAnswer(int answer) {
        int count = 0;
        int allCount = questionInfos.size();
        for (int i = 0; i < allCount; i++) {
            KeglQuestionInfo questionInfo = questionInfos.get(i);

            // Only questions with picker_type 1 count toward a type; other questions, such as the
            // time question, are skipped.
            if (questionInfo.picker_type != 1) {
                continue;
            }

            if (questionInfo.selectedIndex == answer) {
                count ++;
            }
        }

        return count;
    }
}
