/*
 * Lists songs in cell_song_download cells with name, singer and formatted duration, plus one
 * trailing position for an optional footer view. Each song cell's root is tagged with its
 * position. The adapter is the touch listener on every cell container: it tints the cell while
 * pressed and restores white on release or cancel. A release inside the cell parses the tag and
 * passes the index to the CellSelectedListener. updateList swaps in a new list, and nothing is
 * shown while the list is null.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.dataModels.Song;
import com.jalvilin.kissone.interfaces.CellSelectedListener;
import com.jalvilin.kissone.tools.TimeUtil;

import java.util.List;

public class MusicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener {

    static final int VIEW_TYPE_NORMLA = 0;
    static final int VIEW_TYPE_FOOTER = 1;

    ViewHolder currentViewHolder;
    private Context mContext;
    private View mFooterView;
    private View mHeaderView;
    private CellSelectedListener cellSelectedListener;
    private List<Song> songs;

    public MusicListAdapter(Context context){
        mContext = context;
    }

    /**
     * Returning true consumes every event, including ACTION_DOWN, which is what keeps the later UP
     * and CANCEL events coming to this listener. A press lifted outside the cell still clears the
     * tint without selecting.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) throws NumberFormatException {
        int eventAction = motionEvent.getAction();
        //mean view pressed
        if(eventAction == MotionEvent.ACTION_DOWN) {
            view.setBackgroundResource(R.color.cell_selected_color);
        }
        //mean view cancel press action，like scrolled
        else  if(eventAction == MotionEvent.ACTION_CANCEL) {
            view.setBackgroundResource(R.color.white);
        }
        if(eventAction == MotionEvent.ACTION_UP) {
            //set background to white;
            view.setBackgroundResource(R.color.white);

            float motionX = motionEvent.getX();
            float motionY = motionEvent.getY();
            int viewW = view.getWidth();
            int viewH = view.getHeight();

            // Selection requires the lift point to be strictly inside the view's width and height.
            if (motionX > 0 && motionX < viewW && motionY > 0 && motionY < viewH) {
                didSelectedWithCellView(view);
            }
        }
        return true;
    }

    /**
     * Acts only on the container view. Its tag is parsed as the position stored at bind time; a
     * missing or non-numeric tag throws NumberFormatException to the caller.
     */
    private void didSelectedWithCellView(View view) throws NumberFormatException {
        int id = view.getId();
        if(id == R.id.cell_container) {
            String idSt = (String) view.getTag();
            int index = Integer.parseInt(idSt);
            if (cellSelectedListener != null) {
                cellSelectedListener.didSelectedAtIndex(index);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Without a footer view, the footer position gets an ordinary song cell, which
        // onBindViewHolder leaves unbound and which takes no taps.
        if(viewType == VIEW_TYPE_FOOTER && mFooterView != null){
            // The footer view is used directly as the item; RecyclerView.ViewHolder is abstract,
            // hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(mFooterView) {
            };
        }
        View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_song_download, parent, false);

        ViewHolder viewHolder = new ViewHolder(contactView);

        if (viewType == VIEW_TYPE_NORMLA) {
            View containerView = contactView.findViewById(R.id.cell_container);
            containerView.setOnTouchListener(this);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Skips the extra last position reserved for the footer. songs is non-null whenever this
        // runs, because getItemCount returns 0 while it is null.
        if(position < songs.size()) {
            ViewHolder vh = (ViewHolder) viewHolder;
            TextView nameTextView = vh.nameTextView;
            TextView singerTextView = vh.singerTextView;
            TextView durationTextView = vh.durationTextView;

            Song song = songs.get(position);

            nameTextView.setText(song.name);
            singerTextView.setText(song.singer);
            // The duration is divided by 1000 before formatting, so 215000 becomes 215.
            durationTextView.setText(TimeUtil.timeStringByDuration(song.duration / 1000));
            // The tag holds the position, not the song id, so a selection reports the row's index
            // as of this bind.
            viewHolder.itemView.setTag("" + position);
        }
    }

    /**
     * One more than the list size to make room for the footer: three songs give four positions,
     * and an empty list still gives one.
     */
    @Override
    public int getItemCount() {
        if(songs == null){
            return 0;
        }
        return songs.size() + 1;
    }

    /**
     * The position equal to the list size is the footer, e.g. position 3 with 3 songs; every
     * earlier position is a song.
     */
    @Override
    public int getItemViewType(int position) {
        if(songs == null || songs.size() == position) {
            return VIEW_TYPE_FOOTER;
        }
        else {
            return VIEW_TYPE_NORMLA;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView nameTextView;
        TextView singerTextView;
        TextView durationTextView;
        public ViewHolder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.music_name);
            singerTextView = itemView.findViewById(R.id.music_singer);
            durationTextView = itemView.findViewById(R.id.music_duration);
        }
    }

    // 更新显示的 items
    public void updateList(List<Song> items){
        // Keeps the caller's list reference and redraws all rows, including the footer.
        songs = items;
        notifyDataSetChanged();
    }

    public void addHeaderView(View headerView){
        mHeaderView = headerView;
    }
    public void addFooterView(View footerView){
        mFooterView = footerView;
    }

    public void setCellSelectedListener(CellSelectedListener listener){
        this.cellSelectedListener = listener;
    }

}
