/*
 * Shows an about screen with three rows (agreement, privacy page, update check) in a RecyclerView.
 * Row taps come back through the CellSelectedListener callback. The activity sets itself as the
 * adapter's listener, so didSelectedAtIndex receives the tapped row's position and either opens a
 * web page in WebViewActivity or starts an update check. The navigation bar's left button closes
 * the screen.
 */
package com.jalvilin.kissone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.adapters.AboutAdapter;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.interfaces.CellSelectedListener;
import com.jalvilin.kissone.tools.AppUpdateUtil;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends WSBaseActivity implements CellSelectedListener {

    private RecyclerView recyclerView;
    private AboutAdapter mAdapter;
    private AppUpdateUtil appUpdateUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        initViews();
    }

    private void initViews() {

        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getString(R.string.about));
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View v) {
                finish();
            }

            @Override
            public void rightButtonClick(View v) {
            }
        };

        // The order of these rows sets the indices that didSelectedAtIndex checks: 0 is the
        // agreement, 1 the privacy page and 2 the update check. If you reorder these entries,
        // change that method to match.
        List<String> mDatas = new ArrayList<>();
        mDatas.add(getString(R.string.kistoy_protocol));
        mDatas.add(getString(R.string.kistoy_privacy));
        mDatas.add(getString(R.string.check_update));

        recyclerView = findViewById(R.id.recycle_view);
        mAdapter = new AboutAdapter(this);
        mAdapter.updateItems(mDatas);
        mAdapter.cellSelectedListener = this;
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void didSelectedAtIndex(int index) {
        if (index == 0) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("webUrl", "http://203.0.113.10/app-api/common/agreement/index.html");
            startActivity(intent);
        } else if (index == 1) {

            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("webUrl", "http://203.0.113.10/app-api/common/privacy/index.html");
            startActivity(intent);

        } else if (index == 2) {
            // The helper is created lazily, only once per activity instance. The check therefore
            // runs only on the first tap of row 2, and later taps on the same screen do nothing.
            if (appUpdateUtil == null) {
                appUpdateUtil = new AppUpdateUtil(this);
                appUpdateUtil.tencentUpdateCheck();
            }
        }
    }

    private void okButtonClick() {

    }
}
