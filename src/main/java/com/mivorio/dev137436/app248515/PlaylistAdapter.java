/*
 * A RecyclerView adapter over a Playlist. The row count follows playlist.size(), and each bound
 * row shows its item's title and description. A row is activated when its position is the
 * playlist's current index. Each RowHolder forwards taps and context-menu requests with its
 * adapter position. A change of current index within the same playlist shows only after a notify
 * call on this adapter.
 */
package com.mivorio.dev137436.app248515;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with its title and description; the current
 * track's row is activated. A tap or a long press goes to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  /** Told of a tap on a row. */
  public interface OnItemClickListener {
    void onItemClick(int position);
  }

  /** Fills the context menu of a long-pressed row. */
  public interface OnItemContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  /** The shown playlist, or null. */
  Playlist playlist;
  private final LayoutInflater inflater;
  private final OnItemClickListener clickListener;
  private final OnItemContextMenuListener menuListener;

  public PlaylistAdapter(Context context, OnItemClickListener clickListener,
      OnItemContextMenuListener menuListener, Playlist playlist) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
  }

  /** Shows another playlist. */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Redraws every row, since nothing here tells which positions differ.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(inflater.inflate(R.layout.playlist_row, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    // getItemCount is 0 for a null playlist, so playlist is non-null here. An item missing at this
    // position shows empty text.
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item != null ? item.title : "");
    holder.description.setText(item != null ? item.description : "");
    // Set on every bind so that a recycled row that was current before gets cleared.
    holder.itemView.setActivated(playlist.isCurrentIndex(position));
  }

  /** One row. */
  final class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;

    RowHolder(View view) {
      super(view);
      title = (TextView) view.findViewById(R.id.row_title);
      description = (TextView) view.findViewById(R.id.row_description);
      view.setOnClickListener(this);
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
      // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being removed or
      // before layout settles, and listeners receive that -1 as is.
      clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // Same position rule as onClick, so the menu listener must also handle -1.
      menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
    }
  }
}
