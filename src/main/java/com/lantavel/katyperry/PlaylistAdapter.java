/*
 * Adapts a Playlist to a RecyclerView: rows are inflated from the layout given to the constructor
 * and filled from the playlist's items. Taps and context-menu requests are passed on by adapter
 * position to the two listeners. The playlist is the only changing state; setPlaylist swaps it and
 * redraws every row, and a null playlist shows no rows.
 */
package com.lantavel.katyperry;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a screen's playlist, one row per track in the screen's row layout (TextViews title and
 * description); the current track's row is activated. Tapping a row and long-pressing it (its
 * context menu) reach the screen through the two listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /** Builds the context menu of the track at position. */
    public interface AdapterListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /** Told that the track at position was tapped. */
    public interface AdapterSelectionListener {
        void onTrackSelected(int position);
    }

    private final LayoutInflater inflater;
    private final AdapterListener listener;
    private final AdapterSelectionListener selectionListener;
    private final int rowLayout;
    /**
     * May be null, which getItemCount and getItem treat as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, AdapterListener listener,
            AdapterSelectionListener selectionListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.selectionListener = selectionListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * The old and new lists are not compared, so every row is rebound.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Gives null for a null playlist or a position that isValidIndex rejects, such as the -1 a
     * holder reports once its row is gone.
     */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // No null check, because RecyclerView binds only positions below getItemCount, which is 0
        // when the playlist is null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, so a recycled row never keeps the previous track's highlight; a
        // change of current track shows only after its rows are rebound.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    /**
     * Inner rather than static, so that each holder reaches the adapter's two listeners.
     */
    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed, and it is passed on unchecked.
            selectionListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu that the row's long press opened, again given a position
            // that may be -1.
            listener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
