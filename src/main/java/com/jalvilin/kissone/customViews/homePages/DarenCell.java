/*
 * Home page card holding a list of ranked users; tapping the card or a row in the list opens
 * RankingActivity. The views are bound on the first updateItems call, which creates the
 * DarenAdapter and makes this cell its selection listener. Each later call passes the new list
 * straight to that adapter.
 */
package com.jalvilin.kissone.customViews.homePages;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.RankingActivity;
import com.jalvilin.kissone.adapters.DarenAdapter;
import com.jalvilin.kissone.dataModels.RankingUserInfo;
import com.jalvilin.kissone.interfaces.CellSelectedListener;

import java.util.List;

public class DarenCell extends FrameLayout implements View.OnClickListener, CellSelectedListener {
    private RecyclerView recyclerView;
    private DarenAdapter darenAdapter;
    private View cardView;

    public DarenCell(Context context) {
        super(context);
    }

    public DarenCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DarenCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initViews(Context context){
        // recyclerView serves as the already-bound flag; the click listener is set on the cell
        // itself, so taps reach onClick with this view.
        if (recyclerView == null){
            cardView = findViewById(R.id.card_view);
            setOnClickListener(this);
            recyclerView = findViewById(R.id.recycle_view);
            darenAdapter = new DarenAdapter(context);
            // The listener is set before the adapter is attached, so taps on rows are routed back
            // here through didSelectedAtIndex.
            darenAdapter.cellSelectedListener = this;
            recyclerView.setAdapter(darenAdapter);
        }
    }

    public void updateItems(List<RankingUserInfo> list){
        initViews(getContext());
        darenAdapter.updateItems(list);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == getId()){
            Context context = getContext();
            context.startActivity(new Intent(context, RankingActivity.class));
        }else if (view.getId() == cardView.getId()){
            showRankingActivity();
        }
    }

    @Override
    public void didSelectedAtIndex(int index) {
        showRankingActivity();
    }

    private void showRankingActivity(){
        Context context = getContext();
        context.startActivity(new Intent(context, RankingActivity.class));
    }
}
