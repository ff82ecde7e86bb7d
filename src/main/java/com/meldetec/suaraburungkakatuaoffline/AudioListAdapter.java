/*
 * Binds the tracks of the current playlist to rows built from a layout chosen by the caller, using
 * that layout's text1 and text2 views. Each holder remembers the position it was last bound to,
 * and its click and context-menu handlers report that position to the listeners given at
 * construction. Replacing the playlist redraws every row.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description from the screen's row layout, the current track
 * marked. A tap reaches the click listener; a long press builds the row's context menu through the
 * menu listener, with the row position as each item's id; a cacheable track's menu also offers
 * the cache actions.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    AudioListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener menuListener,
                     Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * With no playlist there is no item, and getItemCount returns 0, so no rows are bound.
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because the new playlist may differ in size and content.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // The holder keeps the position it was bound to, and clicks and menus use it rather than
        // looking it up again.
        holder.position = position;
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // The activated state follows playlist.isAvailable for this position. It is set on every
        // bind because recycled rows keep the state of their last use.
        holder.itemView.setActivated(playlist != null && playlist.isAvailable(position));
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        /**
         * NO_POSITION (-1) until the first bind.
         */
        int position = RecyclerView.NO_POSITION;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu listener adds its items first, so the cache items follow them.
            menuListener.onCreateContextMenu(menu, position);

            AudioItem item = getItem(position);
            if (item != null && item.isCacheable()) {
                // Menu.FIRST is 1, so these use groups 11, 12, 13 and 19. Each has the row
                // position as its item id, so the handler can tell which track was chosen.
                menu.add(Menu.FIRST + 10, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(Menu.FIRST + 11, position, 0, R.string.audio_context_menu_download);
                menu.add(Menu.FIRST + 12, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(Menu.FIRST + 18, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
