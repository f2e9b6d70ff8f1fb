/*
 * Shows songs in a RecyclerView: each cell_song cell gets the song's name and singer, and its root
 * view is tagged with the song id. The adapter is the touch listener on every cell container, and
 * a lift inside the cell becomes a selection. The id in the touched view's tag is looked up in the
 * current list, and the resulting index goes to the OnSongCellListener. Each cell's more area
 * opens a popup menu. Its delete item removes the song's file from storage, tells the listener,
 * and then drops the song from the list. Nothing shows until updateList supplies a list.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.dataModels.Song;
import com.jalvilin.kissone.interfaces.OnSongCellListener;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/**
 * One adapter instance serves as the touch listener for every song cell, so per-cell information
 * comes only from the touched view's tag.
 */
public class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener {

    static final int VIEW_TYPE_NORMLA = 1;
    static final int VIEW_TYPE_FOOTER = 2;

    private int mLongSelectedIndex = -1;
    private Context mContext;
    private View mFooterView;
    private OnSongCellListener cellListener;
    private List<Song> songs;

    public MusicAdapter(Context context){
        mContext = context;
    }

    /**
     * Returning true consumes every event, so the container's own click handling never runs.
     * Selection fires only on ACTION_UP with the lift point strictly inside the view. Lifting
     * exactly on an edge (x equal to 0 or to the width) selects nothing, and neither does dragging
     * out of the cell first.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) throws NumberFormatException {
        int eventAction = motionEvent.getAction();
        if(eventAction == MotionEvent.ACTION_UP) {
            float motionX = motionEvent.getX();
            float motionY = motionEvent.getY();
            int viewW = view.getWidth();
            int viewH = view.getHeight();

            if (motionX > 0 && motionX < viewW && motionY > 0 && motionY < viewH) {
                didSelectedWithCellView(view);
            }
        }
        return true;
    }

    /**
     * The index is -1 when no song in the current list has the tagged id, and it is still passed
     * on. A tag that is missing or not a decimal number makes the parse throw
     * NumberFormatException out of this method.
     */
    private void didSelectedWithCellView(View view) throws NumberFormatException {
        int index = getIndexByView(view);
        if(cellListener != null){
            cellListener.didSelectedAtIndex(index);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the item view itself; the parent is
        // passed only so the layout params resolve.
        View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_song, parent, false);

        ViewHolder viewHolder = new ViewHolder(contactView);

        // The listener is set once per created holder rather than on each bind, because the same
        // view is reused for many positions.
        View containerView = contactView.findViewById(R.id.cell_container);
        containerView.setOnTouchListener(this);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Empty or out-of-range binds return early, leaving a recycled cell showing whatever it
        // showed before.
        if(songs == null || songs.size() == 0 || position >= songs.size()){
            return;
        }
        ViewHolder vh = (ViewHolder) viewHolder;
        TextView nameTextView = vh.nameTextView;
        TextView durationTextView = vh.durationTextView;
        ImageView thumImageView = vh.thumImageView;
        RelativeLayout moreRl = vh.moreRl;

        Song song = songs.get(position);

        nameTextView.setText(song.name);
        vh.singerTextView.setText(song.singer);
        // The id is stored as a decimal string; getIndexByView parses it back with Long.parseLong
        // to find the song's current index.
        viewHolder.itemView.setTag(""+song.id);
        // The click handler is rebuilt on every bind and carries this bind-time position into
        // onMoreClick and, through it, into removeAtIndex.
        moreRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMoreClick(view,position);
            }
        });

    }

    /**
     * Zero while no list has been set, so no binding happens before updateList.
     */
    @Override
    public int getItemCount() {
        if(songs != null){
            return songs.size();
        }
        else {
            return 0;
        }
    }

    /**
     * Because getItemCount equals the list size, every shown position is below the size and gets
     * VIEW_TYPE_NORMLA. onCreateViewHolder ignores the type in any case and always builds a song
     * cell.
     */
    @Override
    public int getItemViewType(int position) {
        if(songs == null || songs.size() == 0 || position > songs.size()){
            return VIEW_TYPE_FOOTER;
        }
        else {
            return VIEW_TYPE_NORMLA;
        }
    }

    /**
     * Looks up the cell's child views once at creation, so binding does not search the view tree
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView thumImageView;
        TextView nameTextView;
        TextView singerTextView;
        TextView durationTextView;
        RelativeLayout moreRl;
        public ViewHolder(View itemView) {
            super(itemView);
            thumImageView = itemView.findViewById(R.id.music_thumb);
            nameTextView = itemView.findViewById(R.id.music_name);
            singerTextView = itemView.findViewById(R.id.music_singer);
            durationTextView = itemView.findViewById(R.id.music_duration);
            moreRl = itemView.findViewById(R.id.moreRl);
        }
    }

    public void addFooterView(View footerView){
        mFooterView = footerView;
    }

    // 更新显示的 items
    public void updateList(List<Song> items){
        // The caller's list object is kept, not copied, so removeAtIndex later removes from that
        // same list. notifyDataSetChanged redraws every row.
        songs = items;
        notifyDataSetChanged();
    }

    public List<Song> getSongs(){
        return songs;
    }
    public void setCellListener(OnSongCellListener listener){
        this.cellListener = listener;
    }

    /**
     * Builds a fresh popup anchored to the tapped more area on each call; the method always
     * returns true.
     */
    public boolean onMoreClick(View view, final int position) {
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.cell_song_menu, popup.getMenu());
        // Must run before show so the menu's icons are drawn.
        setIconEnable(popup.getMenu(), true);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Only the delete item has an effect; the listener returns false for every item.
                switch(menuItem.getItemId()) {
                    case R.id.cell_menu_delete:
                        removeAtIndex(position);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        popup.show();

        return true;
    }

    //设置是否显示图标
    private void setIconEnable(Menu menu, boolean enable) {
        try {
            // MenuBuilder's setOptionalIconsVisible is not public, so it is looked up by name and
            // made accessible. Any failure, including a menu of another class, is caught and
            // logged, and the popup still shows.
            Class<?> clazz = Class.forName("androidx.appcompat.view.menu.MenuBuilder");
            Method m = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            //在指定方法上设置boolean值
            m.invoke(menu, enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file is deleted first. Only on success is the listener told, while the song is still in
     * the list at that index; then the song is removed and all rows redrawn. On failure the list
     * is untouched and a delete_fail toast appears.
     */
    public void removeAtIndex(int index){
        Song song = songs.get(index);
        if(deleteFile(song.path)){
            if(cellListener != null){
                cellListener.didRemoveSong(index);
            }

            songs.remove(index);

            notifyDataSetChanged();
        }
        else {
            Toast.makeText(mContext,mContext.getString(R.string.delete_fail),Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Returns false when the path is not an existing regular file, when File.delete fails, or when
     * the attempt throws.
     */
    private boolean deleteFile(String path){
        boolean res = false;
        File f = new File(path);
        try{
            if (f.isFile()&&f.exists()){
                res = f.delete();
            }
        }
        catch (Exception e){

        }
        return res;
    }
    /**
     * Searches the current list linearly by song id and returns the first match's index, or -1 if
     * none matches.
     */
    private int getIndexByView(View view) {
        String tag = (String) view.getTag();
        long id = Long.parseLong(tag);
        for(int i = 0; i< songs.size(); i++){
            Song current = songs.get(i);
            if(current.id == id){
                return i;
            }
        }
        return -1;
    }
}
