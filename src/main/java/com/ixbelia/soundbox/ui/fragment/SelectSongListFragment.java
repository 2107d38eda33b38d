/*
 * Shows one list of song lists to pick from: the user's own song menus first, then the favourites
 * of the type given in the arguments, both read from IHTUserMng's cache into MenuAndListBean rows.
 * A tap hands the chosen row and the same type to the registered OnCallBack. TitleAdapter shares
 * the fragment's list and binds title and picture per row.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.UserSongMenuItem;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.ui.R;

import org.xutils.x;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel content page of song lists: the user's own song menus, then the favourite song lists.
 * The "type" argument is handed back with the chosen one.
 */
public class SelectSongListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Common row for both sources: id is the menu id for song menus and the media id for
     * favourites.
     */
    public static class MenuAndListBean {
        public long id;
        public String title;
        public String imgUrl;

        public MenuAndListBean(long id, String title, String imgUrl) {
            this.id = id;
            this.title = title;
            this.imgUrl = imgUrl;
        }
    }

    public interface OnCallBack {
        void getBack(MenuAndListBean info, int type);
    }

    /**
     * Must be set before any row is tapped; onItemClick calls it without a check.
     */
    private OnCallBack back;
    private List<MenuAndListBean> list = new ArrayList<>();

    public void setOnCallBackListener(OnCallBack back) {
        this.back = back;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cleared first, so a recreated view does not list the entries twice.
        list.clear();
        List<UserSongMenuItem> menus = new ArrayList<>();
        IHTUserMng.getInstance().getUserSongMenuList(menus);
        for (UserSongMenuItem menu : menus) {
            list.add(new MenuAndListBean(menu.id, menu.name, menu.imgurl));
        }
        List<MusicFavorInfo> favors = new ArrayList<>();
        // Requires arguments; if the "type" key is missing, getInt gives 0.
        IHTUserMng.getInstance().getFavorList(getArguments().getInt("type"), favors);
        for (MusicFavorInfo favor : favors) {
            list.add(new MenuAndListBean(favor.mediaId, favor.title, favor.imgUrl));
        }
        ListView lv = (ListView) view.findViewById(R.id.lv);
        lv.setAdapter(new TitleAdapter(getActivity(), list));
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the combined list directly: menus come first, so with 3 menus
        // position 3 is the first favourite.
        back.getBack(list.get(position), getArguments().getInt("type"));
    }

    /**
     * Rows of fragment_select_list_item: picture and title.
     */
    static class TitleAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * The fragment's list itself, so the adapter sees the same rows it was built with.
         */
        private List<MenuAndListBean> mList;

        TitleAdapter(Context context, List<MenuAndListBean> list) {
            mContext = context;
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_select_list_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tv_title)).setText(mList.get(position).title);
            ImageView iv = (ImageView) convertView.findViewById(R.id.cimg);
            // The placeholder is set before loading so a recycled row does not keep the previous
            // picture; the loader replaces it once the image arrives.
            iv.setImageResource(R.drawable.icon_no_pic);
            x.image().bind(iv, mList.get(position).imgUrl);
            return convertView;
        }
    }
}
