/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read through to whichever playlist
 * is set and treat a null playlist as empty. onBindViewHolder fills each inflated row and marks it
 * activated when the playlist reports that position as current. Row clicks and context-menu
 * requests go back out through the two listener interfaces with the holder's adapter position, so
 * the owner decides what selecting a track and the menu items do. setPlaylist swaps the data and
 * redraws every row.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a playlist's tracks, one row each, the current track activated. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** Told of a row click. */
    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    /** Fills a row's context menu. */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Used only to get the LayoutInflater for new rows.
     */
    private final Context context;
    private final TrackSelectListener trackSelectListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * The inflated layout must contain views with the ids row_title and row_description, which the
     * ViewHolder looks up.
     */
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener trackSelectListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.trackSelectListener = trackSelectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No old-to-new comparison is made, so every row is rebound.
        notifyDataSetChanged();
    }

    /** @return the playlist's item, null when none */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 without a playlist, so
        // the null from getItem's own playlist check does not reach here.
        AudioItem item = getItem(position);
        // An empty or null title falls back to the url: an item with title "" and url "a.mp3"
        // shows "a.mp3".
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        holder.description.setText(item.description);
        // Activation comes only from isCurrent at bind time, so after the current track changes
        // the rows must be rebound to move the highlight.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    /** A row: title and description; reports clicks and builds its context menu. */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.row_title);
            description = (TextView)itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is passed on as is; it is RecyclerView.NO_POSITION (-1) while the
            // adapter data has changed and layout has not caught up.
            trackSelectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
