/*
 * Binds a playlist's tracks to RecyclerView rows and passes row events back to the screen through
 * two listener interfaces. The playlist and cache control can be swapped after construction;
 * either setter redraws every row, since any row's tint or status may change. Each RowHolder
 * registers itself as both click and context-menu listener on its row view. It asks for its
 * adapter position only when the event arrives, so events follow the row's current place in the
 * list.
 */
package net.rendavo.dourous.alialqarni;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, from the screen's row layout (row_title, row_status). The
 * current track is tinted, the playing one more strongly, and each row shows its cache state.
 * A tap goes to onItemClick, a long press to onCreateContextMenu, both with the row's position.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	interface PlaylistItemClickListener
	{
		void onItemClick(int position);
	}

	interface PlaylistContextMenuListener
	{
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Opaque ARGB colours; the current but not playing row gets the paler one.
	 */
	static final int CURRENT_COLOR = 0xFFFFF3E0;
	static final int PLAYING_COLOR = 0xFFFFCC80;

	private final Context context;
	private final PlaylistItemClickListener clickListener;
	private final PlaylistContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null, in which case getItemCount reports no rows.
	 */
	private Playlist playlist;
	private CacheControl cacheControl;

	PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
			PlaylistContextMenuListener menuListener, Playlist playlist, CacheControl cacheControl, int rowLayout)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cacheControl = cacheControl;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	void setCacheControl(CacheControl cacheControl)
	{
		this.cacheControl = cacheControl;
		notifyDataSetChanged();
	}

	/** Null for a position outside the playlist. */
	AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		String status = "";
		if (item != null && cacheControl != null)
		{
			// Both a null state and NONE leave the status empty, and the status view is then GONE
			// so the row keeps no blank space.
			CacheItem.CacheState state = cacheControl.getStatus(item.uri);
			if (state != null && state != CacheItem.CacheState.NONE)
				status = state.getLabel(context);
		}
		holder.status.setText(status);
		holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
		// Every bind sets a background, since recycled holders would otherwise keep a previous
		// row's tint; for example, with current index 2 and state Playing, row 2 gets
		// PLAYING_COLOR and the other rows are transparent.
		boolean current = playlist.isCurrent(position);
		if (current && playlist.playbackState == AudioService.PlaybackState.Playing)
			holder.itemView.setBackgroundColor(PLAYING_COLOR);
		else
			holder.itemView.setBackgroundColor(current ? CURRENT_COLOR : Color.TRANSPARENT);
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView status;

		RowHolder(View row)
		{
			super(row);
			title = row.findViewById(R.id.row_title);
			status = row.findViewById(R.id.row_status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// NO_POSITION occurs while the row is being removed or before layout catches up with a
			// data change; such taps are dropped.
			if (getAdapterPosition() != RecyclerView.NO_POSITION)
				clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			if (getAdapterPosition() != RecyclerView.NO_POSITION)
				menuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
