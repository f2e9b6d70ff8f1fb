package com.jalvilin.kissone.adapters;

import com.jalvilin.kissone.customViews.customViews.QuestionCVCell;

import java.util.List;

/**
 * Pages over the questionnaire's question cells, one page per cell, in list order.
 */
public class QuestionPagerAdapter extends TabPagerAdapter {

    public QuestionPagerAdapter(List<QuestionCVCell> mListViews) {
        super(mListViews);
    }
}
