/*
 * Lists pending incoming requests and the user's existing entries in two ListViews, loads both
 * from the server, and lets the user agree to, reject or delete an entry through confirmation
 * dialogs. A row button stores its FriendBean in the shared `bean` field, and the dialog's confirm
 * button then sends the matching request for that bean. Request callbacks run on the main thread.
 * After an agree reports ret 0, or a reject call ends, the item is removed and a
 * MESSAGE_CANCEL_REQUEST carrying its username goes to mHandler. The handler rejects each
 * remaining request from that username one at a time and, once none is left, reloads both lists
 * through init() and shows a success toast.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserGet;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.FriendBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

/**
 * Shows two lists: incoming requests (lvImpowers, impowers) and the user's own entries
 * (lvFriends, friends). The shared `bean` field holds the item the open dialog or pending
 * request acts on.
 */
public class SearchImpowerFragment extends Fragment implements View.OnClickListener {

    /**
     * lvImpowers shows impowers through ImpowerAdapter's filtered copy, while lvFriends shows
     * friends directly.
     */
    private ListView lvImpowers, lvFriends;
    private ImpowerAdapter impowerAdapter;
    private FriendAdapter friendAdapter;
    /**
     * Both lists are cleared and refilled from server JSON by init(), and rows index into them by
     * position.
     */
    private List<FriendBean> friends;
    private List<FriendBean> impowers;
    private List<Integer> requestList;
    /**
     * Holds the item chosen by the row button clicked most recently, and dialogs read it only when
     * confirmed. Request callbacks copy it into a final local, so a later click cannot change
     * which item they remove.
     */
    private FriendBean bean;
    /**
     * Each dialog is built on first use and then reused. mDialog's buttons go to this fragment's
     * onClick, rejectDialog's to ImpowerAdapter and deleteDialog's to FriendAdapter.
     */
    private Dialog mDialog, deleteDialog, rejectDialog;

    private static final int MESSAGE_CANCEL_REQUEST = 1;

    /**
     * Created without a Looper argument, so it runs on the thread that constructs the fragment.
     * Request callbacks post here to drive the username sweep below.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_CANCEL_REQUEST:
                    // An empty message, such as the one impower() sends for ret 3, has no obj and
                    // does nothing.
                    if (msg.obj != null) {
                        int count = 0;
                        String username = (String) msg.obj;
                        // Stops at the first entry with this username and rejects it, and that
                        // reject's callback posts the same username again. Example: two requests
                        // from "a" remain after one is accepted; the first pass rejects one, the
                        // second rejects the other, and the third finds none and reloads.
                        for (int i = 0; i < impowers.size(); i++) {
                            if (impowers.get(i).username.equals(username)) {
                                bean = impowers.get(i);

                                // The reject callback removes the item from impowers before
                                // reposting, which is what lets this loop end.
                                removeFriendRequest();

                                count++;
                                break;
                            }
                        }

                        // No matching entry is left, so both lists are refetched and the server's
                        // state replaces the local removals.
                        if (count == 0) {
                            init();

                            ToastSNS.show(getActivity(), R.string.success);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_impower, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lvImpowers = (ListView) view.findViewById(R.id.lv);
        lvFriends = (ListView) view.findViewById(R.id.lv2);
        impowers = new ArrayList<>();
        friends = new ArrayList<>();
        requestList = new ArrayList<>();
        impowerAdapter = new ImpowerAdapter();
        friendAdapter = new FriendAdapter();
        lvImpowers.setAdapter(impowerAdapter);
        lvFriends.setAdapter(friendAdapter);
        init();
    }

    /**
     * Starts two independent fetches, and each callback clears its own list, parses the response
     * into it with FriendBean.fromJson and refreshes only its own adapter. The two lists may
     * therefore update in either order.
     */
    private void init() {
        IHTAPIUserGet impowersGet = new IHTAPIUserGet(getActivity(), ApiUtils.queryFriendRequest());
        impowersGet.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
            @Override
            public void onBack(String value) {
                impowers.clear();
                FriendBean.fromJson(FriendBean.TYPE_SEARCH, value, impowers);
                impowerAdapter.notifyDataSetChanged();
            }
        });

        IHTAPIUserGet friendsGet = new IHTAPIUserGet(getActivity(), ApiUtils.myFriendRequest());
        friendsGet.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
            @Override
            public void onBack(String value) {
                friends.clear();
                FriendBean.fromJson(FriendBean.TYPE_SEARCH, value, friends);
                friendAdapter.notifyDataSetChanged();
            }
        });

        impowersGet.startSearch();
        friendsGet.startSearch();
    }

    /**
     * Sends the reject call for the current bean, taking the same steps as
     * ImpowerAdapter.cancel(); the handler sweep calls it for each remaining request.
     */
    public void removeFriendRequest() {
        // Copied to a local so the callback removes this item even if bean changes before the call
        // ends.
        final FriendBean item = bean;
        String url = ApiUtils.rejectFriendRequest(item.id, item.time);
        IHTAPIUserGet get = new IHTAPIUserGet(getActivity(), url);
        get.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                String userName = item.username;
                // Removed before the message is sent, so the handler's search no longer finds this
                // entry. The callback fires when the call ends and checks no result code.
                impowers.remove(item);

                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = MESSAGE_CANCEL_REQUEST;
                    msg.obj = userName;
                    mHandler.sendMessage(msg);
                }
            }
        });
        get.startSearch();
    }

    /**
     * Rows show impowers after filtering, and every position passed to getItem, getView and
     * onClick indexes filterList, not impowers.
     */
    private class ImpowerAdapter extends BaseAdapter implements View.OnClickListener {
        List<FriendBean> filterList = new ArrayList<>();

        public ImpowerAdapter() {
        }

        @Override
        public int getCount() {
            // Rebuilds filterList each time the list asks for its size, which follows every
            // notifyDataSetChanged, so the filtered rows stay in step with impowers.
            return getFilterList();
        }

        @Override
        public Object getItem(int position) {
            return filterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its holder in the view tag, and listeners are attached only
            // when a row is first inflated.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_pager_search_impower, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.iv = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.tv = (TextView) convertView.findViewById(R.id.tv_name);
                holder.btnConfirm = (Button) convertView.findViewById(R.id.btn_confirm);
                holder.btnRefect = (Button) convertView.findViewById(R.id.btn_reject);
                holder.btnConfirm.setOnClickListener(this);
                holder.btnRefect.setOnClickListener(this);
            }

            // Reset on every bind because a recycled row may now show a different position;
            // onClick reads these tags back to pick the item.
            holder.btnConfirm.setTag(position);
            holder.btnRefect.setTag(position);
            holder.tv.setText(filterList.get(position).name);
            x.image().bind(holder.iv, filterList.get(position).icon);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Serves both the row buttons and the reject dialog's buttons, which use the
            // dialog_impower ids tv_impower and tv_cancel.
            switch (v.getId()) {
                case R.id.btn_confirm:
                    bean = filterList.get((int) v.getTag());
                    // Opens the fragment's agree dialog, whose buttons go to the fragment's
                    // onClick, not this one.
                    showDialog();
                    break;
                // No break: after starting the reject, control falls into the tv_cancel case and
                // dismisses the dialog.
                case R.id.tv_impower:
                    cancel();
                case R.id.tv_cancel:
                    rejectDialog.dismiss();
                    break;
                case R.id.btn_reject:
                    bean = filterList.get((int) v.getTag());
                    showRejectDialog();
                    break;
                default:
                    break;
            }
        }

        /**
         * Built once with the tips text, and its confirm and cancel views call this adapter's
         * onClick.
         */
        private void showRejectDialog() {
            if (rejectDialog == null) {
                rejectDialog = new Dialog(getActivity(), R.style.draw_dialog);
                rejectDialog.setContentView(R.layout.dialog_impower);
                TextView tvImpower = (TextView) rejectDialog.findViewById(R.id.tv_impower);
                TextView tvCancel = (TextView) rejectDialog.findViewById(R.id.tv_cancel);
                TextView tvTitle = (TextView) rejectDialog.findViewById(R.id.tv_title);
                TextView tvContent = (TextView) rejectDialog.findViewById(R.id.tv_content);
                tvTitle.setText(getResources().getString(R.string.tips));
                tvContent.setText(getResources().getString(R.string.tips_cancel_authorize));
                tvImpower.setOnClickListener(this);
                tvCancel.setOnClickListener(this);
            }
            rejectDialog.show();
        }

        /**
         * Rejects the request held in bean the same way removeFriendRequest() does, so the handler
         * sweep follows when the call ends.
         */
        private void cancel() {
            final FriendBean item = bean;
            String url = ApiUtils.rejectFriendRequest(item.id, item.time);
            IHTAPIUserGet get = new IHTAPIUserGet(getActivity(), url);
            get.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase searcher) {
                    String userName = item.username;
                    impowers.remove(item);

                    if (mHandler != null) {
                        Message cancel = mHandler.obtainMessage();
                        cancel.obj = userName;
                        cancel.what = MESSAGE_CANCEL_REQUEST;
                        mHandler.sendMessage(cancel);
                    }
                }
            });
            get.startSearch();
        }

        private class ViewHolder {
            public ImageView iv;
            public TextView tv;
            public Button btnConfirm, btnRefect;
        }

        /**
         * Passes impowers and filterList to FriendBean.FilterFriendBean and returns filterList's
         * size, which becomes the row count.
         */
        public int getFilterList() {
            FriendBean.FilterFriendBean(impowers, filterList);
            return filterList.size();
        }
    }

    /**
     * Lists friends unfiltered, so positions index friends directly. It reuses the request row
     * layout and shows only a delete button.
     */
    private class FriendAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Object getItem(int position) {
            return friends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_pager_search_impower, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.iv = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.tv = (TextView) convertView.findViewById(R.id.tv_name);
                holder.btnConfirm = (Button) convertView.findViewById(R.id.btn_confirm);
                holder.btnRefect = (Button) convertView.findViewById(R.id.btn_reject);
                // Set only at inflation, so recycled rows keep the hidden confirm button and the
                // delete label.
                holder.btnConfirm.setVisibility(View.GONE);
                holder.btnRefect.setText(getResources().getString(R.string.delete));
                holder.btnRefect.setOnClickListener(this);
            }

            holder.btnRefect.setTag(position);
            holder.tv.setText(friends.get(position).name);
            x.image().bind(holder.iv, friends.get(position).icon);
            return convertView;
        }

        /**
         * Built once and reused, showing the cancel-authorization text under a delete title; its
         * buttons go to this adapter's onClick.
         */
        private void deleteDialog() {
            if (deleteDialog == null) {
                deleteDialog = new Dialog(getActivity(), R.style.draw_dialog);
                deleteDialog.setContentView(R.layout.dialog_impower);
                TextView tvImpower = (TextView) deleteDialog.findViewById(R.id.tv_impower);
                TextView tvCancel = (TextView) deleteDialog.findViewById(R.id.tv_cancel);
                TextView tvTitle = (TextView) deleteDialog.findViewById(R.id.tv_title);
                TextView tvContent = (TextView) deleteDialog.findViewById(R.id.tv_content);
                tvTitle.setText(getActivity().getString(R.string.delete));
                tvContent.setText(R.string.tips_cancel_authorize);
                tvImpower.setText(getString(R.string.confirm));
                tvImpower.setOnClickListener(this);
                tvCancel.setOnClickListener(this);
            }
            deleteDialog.show();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // No break: confirming starts the delete and then falls through to dismiss the
                // dialog.
                case R.id.tv_impower:
                    delete();
                case R.id.tv_cancel:
                    deleteDialog.dismiss();
                    break;
                case R.id.btn_reject:
                    bean = friends.get((int) v.getTag());
                    deleteDialog();
                    break;
                default:
                    break;
            }
        }

        private void delete() {
            // Reads bean when the URL is built, so the row clicked last is the one deleted. On ret
            // 0 both lists reload through init().
            IHTAPIUserGet get = new IHTAPIUserGet(getActivity(), ApiUtils.deleteFriendRequest(bean.id));
            get.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
                @Override
                public void onBack(String value) {
                    try {
                        JSONObject object = new JSONObject(value);
                        // optInt returns 0 when "ret" is absent or not numeric, and that takes the
                        // success branch.
                        int ret = object.optInt("ret");

                        if (ret == 0) {
                            init();
                            ToastSNS.show(getActivity(), R.string.success);
                        } else {
                            ToastSNS.show(getActivity(), R.string.failed);
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON is only logged, and no toast is shown.
                        e.printStackTrace();
                    }
                }
            });
            get.startSearch();
        }

        private class ViewHolder {
            public ImageView iv;
            public TextView tv;
            public Button btnConfirm, btnRefect;
        }

    }

    /**
     * The agree dialog is built once and keeps the layout's own title and text; its buttons call
     * the fragment's onClick.
     */
    private void showDialog() {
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
        switch (v.getId()) {
            // No break: agreeing starts impower() and then dismisses the dialog through the
            // tv_cancel case.
            case R.id.tv_impower:
                impower();
            case R.id.tv_cancel:
                mDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the agree request for bean and branches on the reply's ret code, where a missing ret
     * reads as 0.
     */
    private void impower() {
        final FriendBean item = bean;
        IHTAPIUserGet get = new IHTAPIUserGet(getActivity(), ApiUtils.agreeFriendRequest(item.id, item.time));
        get.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
            @Override
            public void onBack(String value) {
                LogUtils.i(SearchImpowerFragment.class, value);
                try {
                    JSONObject object = new JSONObject(value);
                    int ret = object.optInt("ret");
                    if (ret == 0) { //success
                        // The accepted item leaves impowers, and its username starts the handler
                        // sweep, which rejects any other request from the same user before
                        // reloading.
                        String username = item.username;
                        impowers.remove(item);

                        if (mHandler != null) {
                            Message cancel = mHandler.obtainMessage();
                            cancel.what = MESSAGE_CANCEL_REQUEST;
                            cancel.obj = username;
                            mHandler.sendMessage(cancel);
                        }

                    } else if (ret == 3) { //这个用户已经被添加过
                        // The empty message carries no username, so the handler ignores it and
                        // nothing is removed or reloaded for ret 3.
                        if (mHandler != null) {
                            mHandler.sendEmptyMessage(MESSAGE_CANCEL_REQUEST);
                        }

                        ToastSNS.show(getActivity(), R.string.already_authorized);

                    } else { //error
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
