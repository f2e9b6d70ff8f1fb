/*
 * Adds load-more to PullRefreshLayout by watching the first RecyclerView found among its children
 * after inflation. Each scroll that moves the content up calls checkLoadMore. It fires onLoad only
 * when no load or refresh is running, a listener is set, the list cannot scroll further down, and
 * the adapter holds at least mItemCount rows. isLoading guards between loads, and the caller
 * clears it when the page arrives.
 */
package com.jalvilin.kissone.customViews.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;

/**
 * Pull-to-refresh layout that also loads more: when its list is scrolled to the end while it holds
 * at least itemCount rows (a full page), it turns loading on and calls the load listener once.
 * setLoading(false) allows the next load.
 */
public class MySwipeRefreshLayout extends PullRefreshLayout {

    public interface OnLoadListener {
        void onLoad();
    }

    private OnLoadListener mOnLoadListener;
    /**
     * Stays 0 until setItemCount is called, and then any list size, even an empty one, passes the
     * row check.
     */
    private int mItemCount;
    private boolean isLoading;
    private RecyclerView mRecyclerView;

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemCount(int itemCount) {
        this.mItemCount = itemCount;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        this.mOnLoadListener = listener;
    }

    public void setLoading(boolean loading) {
        this.isLoading = loading;
    }

    /**
     * The list is looked up only once, here, so a RecyclerView added later in code is never
     * watched.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mRecyclerView = findRecyclerView(this);
        if (mRecyclerView != null) {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // Only positive dy can trigger a load; upward scrolls and the dy 0 calls made
                    // after layout never do.
                    if (dy > 0) {
                        checkLoadMore();
                    }
                }
            });
        }
    }

    private void checkLoadMore() {
        // canScrollVertically(1) returns false once the bottom edge is reached.
        if (isLoading || isRefreshing() || mOnLoadListener == null || mRecyclerView.canScrollVertically(1)) {
            return;
        }
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() < mItemCount) {
            return;
        }
        // Set before onLoad runs, so further scroll events during the load return early.
        setLoading(true);
        mOnLoadListener.onLoad();
    }

    /**
     * Depth-first search that returns the first match in child order, or the view itself if it is
     * a RecyclerView.
     */
    private static RecyclerView findRecyclerView(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecyclerView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
