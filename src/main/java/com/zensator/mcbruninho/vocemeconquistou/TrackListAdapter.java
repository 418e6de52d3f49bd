/*
 * Binds a Playlist to a RecyclerView, one row per track, inflated from the given layout, which
 * must hold R.id.row_title and R.id.row_description text views. Click and context-menu listeners
 * are set once per holder in onCreateViewHolder and read the row's adapter position only when the
 * event fires, so they still point at the right track after rows are rebound. setPlaylist swaps
 * the list and redraws every row; a null playlist shows no rows. A row's context menu holds the
 * screen's own entries, plus cache entries when the track is downloadable.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A screen's track list: a row per track of its playlist, the current one in bold, with a context menu. */
public class TrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Told of the row tapped. */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    /** Adds the screen's entries to a row's context menu; item ids are the row's position. */
    public interface ContextMenuListener {
        /**
         * The adapter's own entries use groups 11 to 19, so a screen that tells entries apart by
         * group needs other group ids.
         */
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener trackSelectedListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case getItem returns null and getItemCount returns 0.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** The AudioItem of the row, or null. */
    public Object getItem(int position) {
        // Returned as Object; callers cast it to AudioItem, as addMenuEntries does.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, which also moves the bold title after the current track changes.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder is abstract, hence the empty anonymous subclass.
        final RecyclerView.ViewHolder holder =
                new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) {
                };

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time, not at bind time; it is RecyclerView.NO_POSITION (-1) when
                // the row is no longer bound, and the listener then receives -1.
                trackSelectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // Uses the same lookup as the click, so the menu is built for the row's current
                // position.
                addMenuEntries(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only called while getItemCount is above 0, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        TextView title = (TextView) holder.itemView.findViewById(R.id.row_title);

        title.setText(item.title);
        // Both styles are set explicitly, so a recycled row that was bold for the current track
        // turns normal again.
        title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) holder.itemView.findViewById(R.id.row_description)).setText(item.description);
    }

    /**
     * The screen's entries, then for a downloadable track the cache entries, groups 11 to 19:
     * pause and stop only for the current track.
     */
    private void addMenuEntries(ContextMenu menu, int position) {
        // The screen's entries are added before the cache entries.
        contextMenuListener.onCreateContextMenu(menu, position);
        AudioItem item = (AudioItem) getItem(position);

        // item is null when there is no playlist; then only the screen's entries appear.
        if (item != null && item.isDownloadable()) {
            // Each action has its own group and every item id is the row position, so a handler
            // reads the group for the action and the id for the track: "stream" on row 3 arrives
            // as group 15, id 3.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(15, position, 0, R.string.audio_context_menu_stream);
            // Pause and stop are offered only for the track the playlist marks as current.
            if (playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
