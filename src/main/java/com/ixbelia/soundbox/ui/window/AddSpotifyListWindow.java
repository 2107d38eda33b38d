/*
 * Starts fetching the playlists as the sheet is built and fills the rows when the result arrives.
 * Until then the list is empty and nothing can be tapped. A tap closes the sheet and sends the add
 * request, and a toast reports the outcome.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.spotify.api.SpotifyApiAddPlaylistTracks;
import com.ixbelia.spotify.api.SpotifyApiGetPlaylists;
import com.ixbelia.spotify.api.SpotifyBaseQuery;
import com.ixbelia.spotify.api.SpotifyPlaylist;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's Spotify playlists (me/playlists); tapping one adds the track (its Spotify URI)
 * to that playlist.
 */
public class AddSpotifyListWindow extends SheetWindow implements AdapterView.OnItemClickListener {

	private Activity mActivity;
	private String mTrackUri;
	/**
	 * This is replaced as a whole by the fetch result, which also refills the adapter in the same
	 * order, so a row position indexes this list.
	 */
	private List<SpotifyPlaylist> mPlaylists = new ArrayList<SpotifyPlaylist>();
	private ArrayAdapter<String> mAdapter;
	private TextView tvEmpty;

	public AddSpotifyListWindow(Activity context, String trackUri) {
		super(context);
		mActivity = context;
		mTrackUri = trackUri;
		View v = LayoutInflater.from(context).inflate(R.layout.window_add_song_list, null);
		tvEmpty = (TextView) v.findViewById(R.id.tv_empty);
		ListView lv = (ListView) v.findViewById(R.id.lv_song_menu);
		mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
		dismissOn(v.findViewById(R.id.btn_cancel));

		setSheet(v);

		new SpotifyApiGetPlaylists(null, new SpotifyBaseQuery.OnSpotifyResult() {
			@Override
			public void onResult(SpotifyBaseQuery query) {
				// The unchecked cast relies on the query's result being a list of SpotifyPlaylist.
				mPlaylists = (List<SpotifyPlaylist>) query.getResult();
				mAdapter.clear();
				for (SpotifyPlaylist playlist : mPlaylists) {
					mAdapter.add(playlist.getName());
				}
				tvEmpty.setVisibility(mPlaylists.isEmpty() ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The sheet closes before the request ends, so only the toast shows the result.
		dismiss();
		new SpotifyApiAddPlaylistTracks(mPlaylists.get(position).getUri(), mTrackUri, new SpotifyBaseQuery.OnSpotifyResult() {
			@Override
			public void onResult(SpotifyBaseQuery query) {
				ToastSNS.show(mActivity, query.isSuccess() ? R.string.motify_done : R.string.motify_error);
			}
		});
	}
}
