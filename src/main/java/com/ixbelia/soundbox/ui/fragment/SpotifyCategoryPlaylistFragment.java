/*
 * Lists the playlists of one Spotify category in a three-column grid and opens a tapped one.
 * onEnter must run before the view is created: it stores the id used for the query and the name
 * used as the title. onViewCreated then starts SpotifyApiGetPlaylists. On success it replaces
 * mList with the returned list and refreshes the adapter, while a failed query leaves the grid
 * empty. openPlaylist packs the playlist's fields into the string map that SpotifyTrackFragment is
 * entered with.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;
import com.ixbelia.spotify.api.SpotifyApiGetPlaylists;
import com.ixbelia.spotify.api.SpotifyBaseQuery;
import com.ixbelia.spotify.api.SpotifyPlaylist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.x;

/**
 * The playlists of one Spotify category (entered with its "id" and "name" from
 * spotifyBrowserFragment); a tapped playlist opens its tracks in SpotifyTrackFragment.
 */
public class SpotifyCategoryPlaylistFragment extends BaseFragment {
    private String mId, mName;
    private List<SpotifyPlaylist> mList = new ArrayList<SpotifyPlaylist>();
    private PlaylistAdapter mAdapter;

    @Override
    public void onEnter(Object data) {
        super.onEnter(data);
        // data must be a Map of strings. Anything else fails the cast with a ClassCastException,
        // and missing keys leave the id or the name null.
        Map<String, String> params = (Map<String, String>) data;
        mId = params.get("id");
        mName = params.get("name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.spotify_playlist_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(view, MODE_TEXT, mName);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv_playlist);
        // Three playlists per row.
        rv.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        mAdapter = new PlaylistAdapter();
        rv.setAdapter(mAdapter);
        new SpotifyApiGetPlaylists(mId, new SpotifyBaseQuery.OnSpotifyResult() {
            @Override
            public void onResult(SpotifyBaseQuery query) {
                // Only a successful query changes the list, and its result is cast to
                // List<SpotifyPlaylist> without a check.
                if (query.isSuccess()) {
                    // The reference is replaced rather than copied, so from here on the adapter
                    // reads the query's own list.
                    mList = (List<SpotifyPlaylist>) query.getResult();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void openPlaylist(SpotifyPlaylist playlist) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", playlist.getName());
        params.put("logo", playlist.getImage());
        params.put("user_id", playlist.getOwnerId());
        params.put("uri_id", playlist.getUri());
        // uri_type is fixed to "playlist" for every entry from this page; user_id and uri_id
        // identify which playlist the track page loads.
        params.put("uri_type", "playlist");
        getContext().pushFragmentToBackStack(SpotifyTrackFragment.class, params);
    }

    /**
     * Reads mList at bind time, so replacing the field and notifying is enough to show a new
     * result.
     */
    class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(getActivity()).inflate(R.layout.spotify_category_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, final int position) {
            holder.tvName.setText(mList.get(position).getName());
            x.image().bind(holder.ivIcon, mList.get(position).getImage());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured when the row is bound. It stays correct because
                    // mList is only replaced as a whole and then followed by notifyDataSetChanged,
                    // which rebinds every row.
                    openPlaylist(mList.get(position));
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows whichever list mList currently points to; it is 0 until the query
            // succeeds.
            return mList.size();
        }

        /**
         * Caches the icon and name views so a rebind does not search the row again.
         */
        class Holder extends RecyclerView.ViewHolder {
            ImageView ivIcon;
            TextView tvName;

            Holder(View itemView) {
                super(itemView);
                ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
                tvName = (TextView) itemView.findViewById(R.id.tv_name);
            }
        }
    }
}
