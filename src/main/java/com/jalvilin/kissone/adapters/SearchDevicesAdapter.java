/*
 * Lists found Bluetooth devices under a header that holds a spinning image and a found-device
 * count, so device i sits at position i+1. The header is built once in onCreateViewHolder. That
 * call starts its endless rotation, keeps the animator for cancelAnimation, and keeps the count
 * view so updateList and setDeviceCount can rewrite the count without rebinding. Each device row's
 * connect button carries the 0-based device index as its tag, and onClick forwards that index to
 * the CellSelectedListener; the row itself has no listener.
 */
package com.jalvilin.kissone.adapters;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.blueUtils.BTDeviceInfo;
import com.jalvilin.kissone.interfaces.CellSelectedListener;
import com.jalvilin.kissone.managers.MadaManager;

import java.util.List;

public class SearchDevicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    static final int VIEW_TYPE_HEADER = 0;
    static final int VIEW_TYPE_NORMLA = 1;
    /**
     * Written into mTextView by setCountTitle when that view is set.
     */
    public String countTitle = "0";

    private List<BTDeviceInfo> deviceInfos;
    private CellSelectedListener cellSelectedListener;
    private int deviceCount = 0;
    private TextView mTextView;
    private TextView mDevicesTextView;
    private boolean isGranted = false;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_search_device_header, parent, false);
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };

            ImageView imageView = view.findViewById(R.id.anmi_bk);
            LinearInterpolator lir = new LinearInterpolator();
            // One full turn every 4000 ms at constant speed, repeating until cancelAnimation
            // cancels it.
            ObjectAnimator oa1 = ObjectAnimator.ofFloat(imageView, "rotation", 0f, 360f);
            oa1.setDuration(4000);// 动画持续时间
            oa1.setInterpolator(lir);// 设置动画插入器
            oa1.setRepeatCount(ValueAnimator.INFINITE);// 重复次数
            oa1.start();
            this.oa1 = oa1;

            mDevicesTextView = view.findViewById(R.id.found_device_count);

            // The header is never bound, so its count is filled here from whatever list is present
            // when it is created.
            if (this.deviceInfos != null) {
                deviceCount = this.deviceInfos.size();
                String count = deviceCount + "";
                mDevicesTextView.setText(count);
            }
            return holder;

        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_search_device_item, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position 0 is the header, which is not a ViewHolder and must skip the cast.
        if (position <= 0)
            return;
        ViewHolder vh = (ViewHolder)holder;
        TextView deviceTV = vh.nameTextView;
        TextView connectTV = vh.connectButton;
            ImageView deviceIcon = vh.deviceIcon;

            int index = position - 1;
            BTDeviceInfo deviceInfo = deviceInfos.get(index);
            deviceTV.setText(deviceInfo.displayName);

            // This tag is the device index, not the position: the row at position 1 is tagged "0".
            connectTV.setTag(index +"");
        connectTV.setOnClickListener(this);


        // The device type maps to a mipmap resource name, which is resolved to an id in the app
        // package and decoded to a bitmap.
        String resourceName = MadaManager.getDeviceImage(deviceInfo.toyType);
        Context con = holder.itemView.getContext();
        int resId = con.getResources().getIdentifier(resourceName, "mipmap", con.getPackageName());
            deviceIcon.setImageBitmap(BitmapFactory.decodeResource(con.getResources(), resId));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameTextView;
        public TextView connectButton;
        public ImageView deviceIcon;
        public ViewHolder(View v) {
            super(v);
            nameTextView = v.findViewById(R.id.device_name);
            connectButton = v.findViewById(R.id.connect_btn);
            deviceIcon = v.findViewById(R.id.device_icon);
        }
    }

    @Override
    public int getItemCount() {
        if (deviceInfos != null) {
            // One extra row for the header; a null list still shows the header.
            return deviceInfos.size() + 1;
        }
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        }
        return VIEW_TYPE_NORMLA;

    }

    @Override
    public void onClick(View view) {
        // Parses the device index set in onBindViewHolder.
        int index = Integer.parseInt((String)view.getTag());
        if (cellSelectedListener != null) {
            cellSelectedListener.didSelectedAtIndex(index);
        }
    }

    public void setCountTitle(String title) {
        countTitle = title;
        if (mTextView != null) {
            mTextView.setText(title);
        }
    }

    public void setDeviceCount(int cnt) {
        // Overrides the displayed count without touching the list; a later updateList resets it to
        // the list size.
        deviceCount = cnt;
        if (mDevicesTextView != null) {
            String text = deviceCount + "";
            mDevicesTextView.setText(text);
        }
    }

    public void updateList(List<BTDeviceInfo> _deviceInfos) {
        deviceInfos = _deviceInfos;
        // Reads the size straight away, so the list passed in must not be null.
        deviceCount = deviceInfos.size();
        String text = deviceCount + "";
        if (mDevicesTextView != null) {
            mDevicesTextView.setText(text);
        }
        notifyDataSetChanged();
    }

    public void updateGranted(boolean isGranted) {
    }

    public List<BTDeviceInfo> getDeviceInfos() {
        return deviceInfos;
    }

    public void setCellSelectedListener(CellSelectedListener _cellSelectedListener) {
        cellSelectedListener = _cellSelectedListener;
    }

    /**
     * Animator of the most recently created header; it stays null until the header is first
     * inflated, which cancelAnimation allows for.
     */
    ObjectAnimator oa1;
    public void cancelAnimation() {
        if (oa1!=null)
            oa1.cancel();
    }

}
