package com.mivorio.dev218177.app208037;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Date;

/**
 * A row per episode of the playlist: its title, then its date and its state. The state is the
 * player's for the current track while it plays or pauses, else the cache's.
 */
public final class PodcastListAdapter extends BaseAdapter {
	private final Context context;
	private Playlist playlist;
	private CacheStore cache;
	
	public PodcastListAdapter(Context context, Playlist playlist, CacheStore cache) {
		this.context = context;
		this.playlist = playlist;
		this.cache = cache;
	}
	
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}
	
	public void setCache(CacheStore cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return (playlist != null) ? playlist.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		AudioItem item = playlist.getItem(position);
		((TextView)view.findViewById(android.R.id.text1)).setText(item.getTitle());
		
		// The date as the feed gives it (a stream or a bundled file has none), then the state.
		//
		Date date = DateParser.parse(item.getDate());
		String line = (date == null) ? "" : DateUtils.formatDateTime(context, date.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
		AudioService.PlaybackState playbackState = playlist.getPlaybackState();
		if (position == playlist.getCurrentIndex() && (playbackState == AudioService.PlaybackState.Playing
				|| playbackState == AudioService.PlaybackState.Paused)) {
			line += " · " + playbackState.name();
		}
		else if (cache != null && cache.getItemType(item.getUri()) != CacheItem.CacheState.NONE) {
			line += " · " + cache.getItemType(item.getUri()).getDisplayText(context);
		}
		((TextView)view.findViewById(android.R.id.text2)).setText(line);
		return view;
	}
}
