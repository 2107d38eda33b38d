/*
 * Searches for users matching a word passed under the argument key "search_word" and lists each
 * match with a single authorize button. onStart recreates the list and adapter and runs the
 * search, and putsearchword can rerun it with a new word. Tapping a row's button stores that entry
 * in bean and opens a confirmation dialog. Confirming calls impower, which sends an add-friend
 * request for bean.id and reports the server's "ret" code with a toast.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIUserGet;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.FriendBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class ImpowerFragment extends Fragment implements View.OnClickListener {

    private ListView lv;
    private List<FriendBean> list;
    private FriendAdapter adapter;
    private Dialog mDialog;
    private String searchWord;
    private FriendBean bean;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout_* attributes on the layout's root element are not applied.
        return inflater.inflate(R.layout.fragment_impower, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lv = (ListView) view.findViewById(R.id.lv);
        // Requires arguments to be set. If "search_word" is absent, searchWord is null and init
        // sends no request.
        searchWord = getArguments().getString("search_word");
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list and adapter are recreated on every start, so coming back to this fragment drops
        // old results and searches again.
        list = new ArrayList<FriendBean>();
        adapter = new FriendAdapter(getContext());
        lv.setAdapter(adapter);
        init();
    }

    /**
     * Replaces the search word and reissues the search. The results replace the current list in
     * onBack.
     */
    public void putsearchword(String word){
        this.searchWord = word;
        init();
    }

    private void init() {
        // A null word sends no request.
        if (searchWord != null) {
            IHTAPIUserGet get = new IHTAPIUserGet(getActivity(), ApiUtils.sendFriendRequest(searchWord));
            get.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
                @Override
                public void onBack(String value) {
                    // The list is cleared before parsing, so new results replace the old ones
                    // instead of being appended.
                    list.clear();
                    FriendBean.fromJson(FriendBean.TYPE_SEARCH, value,list);
                    adapter.notifyDataSetChanged();
                }
            });
            get.startSearch();
        }
    }

    /**
     * Rows are recycled through ViewHolder. The adapter itself is the one click listener for every
     * row, and it finds the row from the position stored in the button's tag.
     */
    private class FriendAdapter extends BaseAdapter implements View.OnClickListener {

        Context mContext;

        FriendAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_pager_search_impower, parent, false);
                holder = new ViewHolder();
                holder.iv = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.tv = (TextView) convertView.findViewById(R.id.tv_name);
                holder.btnConfirm = (Button) convertView.findViewById(R.id.btn_confirm);
                holder.btnRefect = (Button) convertView.findViewById(R.id.btn_reject);
                // Every row gets the same setup at inflation: btnConfirm is hidden and btnRefect
                // becomes the authorize button. Because of this, recycled rows need no reset.
                holder.btnConfirm.setVisibility(View.GONE);
                holder.btnRefect.setText(R.string.authorize);
                holder.btnRefect.setBackgroundResource(R.drawable.btn_cyan_bg_shape);
                holder.btnRefect.setOnClickListener(this);
                convertView.setTag(holder);
            }
            holder.tv.setText(list.get(position).name);
            // xUtils loads the icon asynchronously from the entry's icon value into the row's
            // ImageView.
            x.image().bind(holder.iv, list.get(position).icon);
            // The tag is refreshed on every bind because a recycled view can move to a different
            // position.
            holder.btnRefect.setTag(position);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            // Remembers which entry the dialog acts on, and impower reads it later.
            bean = list.get(position);
            showDialog();
        }

        private class ViewHolder {
            public ImageView iv;
            public Button btnConfirm, btnRefect;
            public TextView tv;
        }
    }

    private void showDialog() {
        // The dialog is created once and reused. Both of its text buttons route to the fragment's
        // onClick.
        if (mDialog == null) {
            mDialog = new Dialog(getActivity(), R.style.draw_dialog);
            mDialog.setContentView(R.layout.dialog_impower);
            TextView tvImpower = (TextView) mDialog.findViewById(R.id.tv_impower);
            TextView tvCancel = (TextView) mDialog.findViewById(R.id.tv_cancel);
            tvImpower.setOnClickListener(this);
            tvCancel.setOnClickListener(this);
        }
        mDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_impower:
                // There is no break after impower, so sending the request also falls into the
                // tv_cancel branch and dismisses the dialog.
                impower();
            case R.id.tv_cancel:
                mDialog.dismiss();
                break;
        }
    }

    /**
     * Sends the add-friend request for bean.id. If no row has been chosen yet, nothing is sent.
     */
    private void impower() {
        if (bean != null) {
            IHTAPIUserGet get = new IHTAPIUserGet(getActivity(), ApiUtils.addFriendRequest(bean.id));
            get.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
                @Override
                public void onBack(String value) {
                    try {
                        // optInt returns 0 when "ret" is missing, so a reply without "ret" also
                        // shows the success toast. Malformed JSON only prints a stack trace and
                        // shows no toast.
                        int ret = new JSONObject(value).optInt("ret");
                        if (ret == 0) {
                            ToastSNS.show(getActivity(), R.string.Authorize_request_send_success_wait_for_response);
                        } else {
                            ToastSNS.show(getActivity(), R.string.failed);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            get.startSearch();
        }
    }
}
