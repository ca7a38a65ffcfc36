/*
 * Binds each RecyclerView row to the Playlist entry at the same position, formatting the episode's
 * date and asking the CacheManager for its cache status. The playlist and the cache manager can be
 * swapped at any time, and both setters refresh every row. Row taps and context-menu requests go
 * to the two listeners given at construction, which receive the row's adapter position.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of the episode list: each shows an episode's title, date and cache status. A tap and
 * a row's context menu go to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnEpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface OnEpisodeContextMenuListener {
        void onEpisodeContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnEpisodeClickListener clickListener;
    private final OnEpisodeContextMenuListener contextMenuListener;
    /**
     * Read by getItemCount and onBindViewHolder; while it is null the list shows no rows.
     */
    Playlist playlist;
    /**
     * Null while no cache service is bound: the rows then show no status.
     */
    private CacheManager cacheManager;

    public PlaylistAdapter(Context a_context,
                           OnEpisodeClickListener a_clickListener,
                           OnEpisodeContextMenuListener a_contextMenuListener,
                           Playlist a_playlist,
                           CacheManager a_cacheManager) {
        context = a_context;
        clickListener = a_clickListener;
        contextMenuListener = a_contextMenuListener;
        playlist = a_playlist;
        cacheManager = a_cacheManager;
    }

    public void setPlaylist(Playlist a_playlist) {
        playlist = a_playlist;
        // The whole list is redrawn, since both the row count and the contents may change.
        notifyDataSetChanged();
    }

    public void setCacheManager(CacheManager a_cacheManager) {
        cacheManager = a_cacheManager;
        // Every row's status comes from the cache manager, so all rows are rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup a_parent, int a_viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.podcast_list_row, a_parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder a_holder, int a_position) {
        // RecyclerView binds only positions below getItemCount(), so getItem finds an entry in the
        // current playlist.
        AudioItem item = playlist.getItem(a_position);
        a_holder.title.setText(item.title);

        // A date the parser cannot read is shown as the feed wrote it.
        String date = item.date != null ? item.date : "";
        Date parsed = item.date != null ? DateParser.parse(item.date) : null;
        if (parsed != null) {
            // A pubDate that DateParser reads becomes an abbreviated, localized date with no time;
            // otherwise the raw text, or an empty string, stays.
            date = DateUtils.formatDateTime(context, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        }
        a_holder.date.setText(date);

        CacheItem.CacheStatus status = cacheManager != null ? cacheManager.getStatus(item.uri) : null;
        // NONE shows as blank, as do a null status and a missing cache manager.
        a_holder.status.setText(status != null && status != CacheItem.CacheStatus.NONE ? status.getLabel(context) : "");
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;

        ViewHolder(View a_row) {
            super(a_row);
            title = (TextView) a_row.findViewById(R.id.row_title);
            date = (TextView) a_row.findViewById(R.id.row_date);
            status = (TextView) a_row.findViewById(R.id.row_status);
            a_row.setOnClickListener(this);
            a_row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View a_view) {
            // The position is read at tap time, so it reflects inserts and removals made since the
            // row was bound.
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu a_menu, View a_view, ContextMenu.ContextMenuInfo a_menuInfo) {
            // The listener fills the menu that the view is building for this row.
            contextMenuListener.onEpisodeContextMenu(a_menu, getAdapterPosition());
        }
    }
}
