/*
 * Drives a fixed settings screen of six rows: about, phone, email, WeChat and log-out rows at
 * positions 0 to 4, then a footer with a sign-out button at position 5. The phone, email and
 * WeChat rows show the account or a bound mark only when the login type from setUserType matches
 * that row; otherwise they show fixed not-bound text. Row taps go through onTouch, which paints a
 * pressed colour and reports the position to SettingAdapterListener with false. The sign-out
 * button asks for confirmation in a dialog, then clears the account and restarts at LoginActivity
 * in a fresh task.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.LoginActivity;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.customViews.dialogs.AlertDialog;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.interfaces.AlertDialogListener;

public class SettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    static final int VIEW_TYPE_NORMLA = 0;
    static final int VIEW_TYPE_FOOTER = 1;

    public interface SettingAdapterListener {
        /**
         * index is the row position; isChecked is false for row taps and carries the switch state
         * for switch changes.
         */
        void didSelectedAtIndex(int index, boolean isChecked);
    }

    public SettingAdapterListener listener;

    private Context mContext;
    public SettingAdapter(Context context) {
        mContext = context;
        userInfo = AccountManager.getInstance().getUserInfo(mContext);
    }

    UserInfo userInfo = null;


    // 1: phone, 2: email, 3: WeChat
    int loginType = 0;
    /**
     * Shown in the phone or email row when loginType selects that row.
     */
    String account = "";

    @Override
    public  boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Press feedback: highlight on down, back to white on cancel or up.
        if(action == MotionEvent.ACTION_DOWN) {
            v.setBackgroundResource(R.color.cell_tab_color);
        }
        else if(action == MotionEvent.ACTION_CANCEL) {
            v.setBackgroundResource(R.color.white);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.setBackgroundResource(R.color.white);

            float x = event.getX();
            float y = event.getY();
            int width = v.getWidth();
            int height = v.getHeight();
            // A lift outside the row's bounds only clears the highlight.
            if (x <= 0 || x >= width || y <= 0 || y >= height) {

            } else {
                didSelectedWithCellView(v);
            }

        }
        // Returning true consumes every event, so the row gets no click or long-click handling of
        // its own.
        return true;
    }

    private void didSelectedWithCellView(View view) {
        // The tag is the row position set in onBindViewHolder.
        int index = Integer.parseInt((String)view.getTag());
        if(listener != null) {
            listener.didSelectedAtIndex(index, false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_NORMLA) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_setting, parent, false);
            return new ViewHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_setting_footer, parent, false);
            RecyclerView.ViewHolder r = new RecyclerView.ViewHolder(view) {
            };

            // The footer holder is never bound, so its button listener is set once here.
            TextView signOutBTN = view.findViewById(R.id.sign_out_btn);
            signOutBTN.setOnClickListener(this);
            return r;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer is not a ViewHolder, so it must return before the cast.
        if (position == 5)
            return ;
        AccountManager.getInstance().getUserInfo(mContext);
        ViewHolder vh = (ViewHolder)holder;

        TextView cellTitle = vh.titleTV;
        TextView cellContent = vh.contentTV;
        TextView cellContent2 = vh.contentTV2;
        ImageView moreLogo = vh.moreLogo;
        Switch switchView = vh.aSwitch;
        // The switch carries the position too, for onCheckedChanged.
        switchView.setTag(position+"");
        // The layout's colour, which only the bound WeChat row below changes.
        cellContent.setTextColor(mContext.getResources().getColor(R.color.common_light_dark_color));
        // Each branch sets the visibility of all four optional views, because a recycled holder
        // may still show another row's state.
        if (position == 0) {
            cellTitle.setText(mContext.getString(R.string.about));
            switchView.setVisibility(View.GONE);
            cellContent.setVisibility(View.GONE);
            cellContent2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.VISIBLE);
            vh.itemView.setOnTouchListener(this);
        }
        else if (position == 1) {
            cellTitle.setText(mContext.getString(R.string.iphone_number));
            switchView.setVisibility(View.GONE);
            // Only a phone login (type 1) shows the account here.
            if (loginType == 1) {
                cellContent.setText(account);
            }
            else {
                cellContent.setText("未绑定");
            }
            cellContent.setVisibility(View.VISIBLE);
            cellContent2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.VISIBLE);
            vh.itemView.setOnTouchListener(this);
        }
        else if (position == 2) {
            cellTitle.setText(mContext.getString(R.string.email));
            switchView.setVisibility(View.GONE);
            if (loginType == 2) {
                cellContent.setText(account);
            }
            else {
                cellContent.setText("未绑定");
            }
            cellContent.setVisibility(View.VISIBLE);
            cellContent2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.VISIBLE);
            vh.itemView.setOnTouchListener(this);
        }
        else if (position == 3) {
            cellTitle.setText(mContext.getString(R.string.wechat));
            switchView.setVisibility(View.GONE);
            // A WeChat login shows a bound mark in black instead of the account.
            if (loginType == 3) {
                cellContent.setText("已绑定");
                cellContent.setTextColor(Color.BLACK);
            }
            else {
                cellContent.setText("未绑定");
            }
            cellContent.setVisibility(View.VISIBLE);
            cellContent2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.VISIBLE);
            vh.itemView.setOnTouchListener(this);
        }
        else if (position == 4) {
            cellTitle.setText(mContext.getString(R.string.logout));
            switchView.setVisibility(View.GONE);
            cellContent.setVisibility(View.GONE);
            cellContent2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.VISIBLE);
            vh.itemView.setOnTouchListener(this);
        }

        // Set on every bind; onCheckedChanged reads the position tag set on the switch above.
        switchView.setOnCheckedChangeListener(this);
        holder.itemView.setTag(position+"");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reports the switch's row position and its new state.
        int index = Integer.parseInt((String)buttonView.getTag());
        if(listener != null) {
            listener.didSelectedAtIndex(index, isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the footer's sign-out button is registered with this listener.
        if (v.getId() == R.id.sign_out_btn) {
            willSignOut();
        }
    }

    public void setUserType(int loginType, String account) {
        this.loginType = loginType;
        this.account = account;
        // Rebinds all rows so rows 1 to 3 reflect the new login type and account.
        notifyDataSetChanged();
    }

    private void willSignOut() {
        AlertDialog dg = new AlertDialog(mContext, R.style.ActivityMenuTheme);
        dg.show();
        dg.setTitle(mContext.getString(R.string.are_you_sure_you_want_to_log_out));
        dg.setConfirmText(mContext.getString(R.string.ok));
        dg.setCancelText(mContext.getString(R.string.cancel));
        dg.listener = new AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                // Only the confirm button signs out; the cancel callback does nothing.
                signOut();
            }

            @Override
            public void cancelBtnClicked() {
            }
        };
    }

    private void signOut() {
        AccountManager.getInstance().signOut(mContext);
        Intent intent = new Intent(mContext.getApplicationContext(), LoginActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK; together they drop every activity
        // in the current task, so back cannot return to signed-in screens.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleTV;
        TextView contentTV;
        TextView contentTV2;
        Switch aSwitch;
        ImageView moreLogo;

        public ViewHolder(View v) {
            super(v);
            titleTV = v.findViewById(R.id.cell_title);
            contentTV = v.findViewById(R.id.cell_content);
            contentTV2 = v.findViewById(R.id.cell_content2);
            aSwitch = v.findViewById(R.id.switch_on_off);
            moreLogo = v.findViewById(R.id.more_icon);
        }
    }

    @Override
    public int getItemCount() {
        // Five setting rows plus the footer.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 5) {
           return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_NORMLA;
    }

}
