/*
 * Shows a search bar with a back button, a text field and a search button. Its top spacer is sized
 * to the status bar height. The search button stays grey and unclickable while the field is empty,
 * and each text change toggles it. The keyboard is opened shortly after creation. Clicks are
 * passed to OnSearchBarListener, and a search hides the keyboard before handing over the text.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.blankj.utilcode.util.KeyboardUtils;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.tools.Dimen;

public class SearchBar extends FrameLayout implements View.OnClickListener {
    private View mNavibackButton;
    private TextView mSearchButton;
    private EditText mEditText;

    public OnSearchBarListener searchBarListener;

    public SearchBar(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public SearchBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SearchBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_search_bar, null);
        this.addView(view);

        View statusBar = view.findViewById(R.id.status_bar);
        // The spacer takes the status bar height, so the bar's controls sit below the system
        // status bar.
        int statusHeight = Dimen.getStatusBarHeight(context);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) statusBar.getLayoutParams();
        params.height = statusHeight;
        statusBar.setLayoutParams(params);

        mSearchButton = view.findViewById(R.id.search_button);
        mSearchButton.setOnClickListener(this);
        mSearchButton.setTextColor(Color.LTGRAY);
        // setOnClickListener makes the view clickable, so this call must come after it to start
        // the button disabled.
        mSearchButton.setClickable(false);

        mNavibackButton = view.findViewById(R.id.navi_back_btn);
        mNavibackButton.setOnClickListener(this);

        mEditText = view.findViewById(R.id.edit_text);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                didTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The delay gives the view time to attach before focus is requested and the keyboard
        // opened. The Handler uses the looper of the constructing thread.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                showSoftInputFromWindow(mEditText);
            }

        }, 300);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.navi_back_btn) {
            if (searchBarListener != null) {
                searchBarListener.cancelButtonClick(v);
            }
        }
        else if (id == R.id.search_button) {
            // 搜索
            String text = mEditText.getText().toString();
            // The keyboard is hidden before the listener runs. An empty string cannot reach here
            // while the button stays unclickable.
            this.hideSoftInput(); // 隐藏键盘
            if (searchBarListener != null) {
                searchBarListener.searchWithText(text);
            }
        }
    }

    public void showSoftInputFromWindow(EditText view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Both keyboard helpers cast the context to Activity, so SearchBar must be hosted directly
        // in an Activity context.
        boolean isShow = KeyboardUtils.isSoftInputVisible((Activity) this.getContext());
        if (!isShow) KeyboardUtils.showSoftInput((Activity) this.getContext());
    }

    public void hideSoftInput() {
        boolean isShow = KeyboardUtils.isSoftInputVisible((Activity) this.getContext());
        if (isShow) KeyboardUtils.hideSoftInput((Activity) this.getContext());
    }

    public void didTextChanged(CharSequence s, int start, int before, int count) {
        String text = s.toString();
        // Only empty versus non-empty matters here. A space-only query still enables the button.
        if (!text.isEmpty()) {
            mSearchButton.setTextColor(this.getContext().getResources().getColor(R.color.main_color));
            mSearchButton.setClickable(true);
        }
        else {
            mSearchButton.setTextColor(Color.LTGRAY);
            mSearchButton.setClickable(false);
        }
    }

    public interface OnSearchBarListener {
        void cancelButtonClick(View sender);
        void searchWithText(String text);
    }
}
