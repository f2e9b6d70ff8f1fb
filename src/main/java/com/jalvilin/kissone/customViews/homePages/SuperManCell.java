/*
 * Shows a list of NiurenInfo items in a two-column vertical grid held by a child RecyclerView.
 * Setup is moved out of the constructors into the first setNiurenInfos call, when the child view
 * can be found. Later calls reuse the same adapter and only replace its items.
 */
package com.jalvilin.kissone.customViews.homePages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.adapters.SuperManAdapter;
import com.jalvilin.kissone.dataModels.NiurenInfo;

import java.util.List;

public class SuperManCell extends ConstraintLayout {

    private RecyclerView recyclerView;
    private SuperManAdapter adapter;

    public SuperManCell(Context context) {
        super(context);
    }

    public SuperManCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuperManCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The null check makes setup run only once. A child with id recycle_view must already be
     * present.
     */
    private void initViews(Context context) {
        if( recyclerView == null ){
            recyclerView = findViewById(R.id.recycle_view);

            GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);

            adapter = new SuperManAdapter(context);
            recyclerView.setAdapter(adapter);
        }
    }

    public void setNiurenInfos( List<NiurenInfo> itemList ){
        initViews(getContext());
        adapter.updateItems(itemList);
    }
}
