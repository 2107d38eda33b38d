/*
 * Lets the user pick up to six music tags from a server list shown three check boxes per row, and
 * hands the chosen tag names back to the caller when the screen closes. onCreate loads the
 * tag-type header names and finds the views, then init starts an HTTP GET whose onSuccess sorts
 * the received tags into list and refreshes the adapter. The adapter's click handler keeps tags,
 * each MusicTag's isCheck flag and the counter text in step. finish packs tags into the result
 * intent.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbelia.headend.api.parser.UserSongMenuItem;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.TagBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 描述：安卓手机标签界面
 */

public class ActivitySelectTag extends HTBaseActivity {
    private ListView lv;
    /**
     * Flat list of every tag from the server in sorted order; the adapter reads it in groups of
     * three, one group per row.
     */
    private List<TagBean.MusicTag> list;
    private ListAdapter adapter;
    /**
     * Names of the currently checked tags, in click order; its size drives the counter text and
     * the limit of six.
     */
    private List<String> tags;
    /**
     * Header names indexed by MusicTag.type, filled from a string array in onCreate and read in
     * getView.
     */
    private static String[] tagType;
    private static boolean[] tagFlag;
    private TextView tv;
    private TextView tvBack;
    private UserSongMenuItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_select_tag);

        setTitle(0, R.string.tag);
        // Must be loaded before any row is drawn, since getView indexes this array with each tag's
        // type.
        tagType = getResources().getStringArray(R.array.music_menu_tag);
        tagFlag = new boolean[tagType.length];
        findView();
        init();
    }

    /**
     * Builds the counter text as prefix string, count, suffix string, e.g. prefix + 2 + suffix
     * after two tags are checked.
     */
    private void setTagSum(int count) {
        tv.setText(getString(R.string.zuiduoxuanze1) + count + getString(R.string.zuiduoxuanze2));
    }

    private void init() {

        item = new UserSongMenuItem();

        tags = new ArrayList<>();
        String json = "";
        if (json != null && !"".equals(json)) {
            item.parse(json);
            if (item.tag.length() > 1 && !"null".equals(item.tag)) {
                String[] tagArray = item.tag.split(",");
                for (int i = 0; i < tagArray.length; i++) {
                    tags.add(tagArray[i]);
                }
            }
            setTagSum(tags.size());
        }

        list = new ArrayList<>();
        adapter = new ListAdapter();
        lv.setAdapter(adapter);
        LogUtils.i(ActivitySelectTag.class, "init");
        // The request runs asynchronously; until onSuccess fires, list is empty and the ListView
        // shows no rows.
        x.http().get(new RequestParams(ApiUtils.getTagApi()), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                TagBean bean = new TagBean(result);

                LogUtils.i(ActivitySelectTag.class, "1");

                // Orders tags by type ascending, with type 0 sorted under the key tags.size()
                // instead of 0; with two tags selected, a type-0 tag sorts as if its type were 2.
                Collections.sort(bean.tags, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {

                        TagBean.MusicTag t1 = (TagBean.MusicTag) lhs;
                        TagBean.MusicTag t2 = (TagBean.MusicTag) rhs;
                        int l = t1.type == 0 ? tags.size() : t1.type;
                        int r = t2.type == 0 ? tags.size() : t2.type;
                        return l - r;
                    }
                });
                // The adapter reads list directly, so the data only appears after
                // notifyDataSetChanged below.
                list.addAll(bean.tags);
                adapter.notifyDataSetChanged();


            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        String[] tagArray = new String[tags.size()];
        for (int i = 0; i < tagArray.length; i++) {
            tagArray[i] = tags.get(i);
        }
        intent.putExtra("tag", tagArray);
        setResult(0, intent);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void findView() {
        tv = (TextView) findViewById(R.id.tv_tag_sum);
        lv = (ListView) findViewById(R.id.lv);

    }

    /**
     * Each row holds up to three tags, and the same instance listens to every check box, using the
     * MusicTag stored in the box's tag to know which one was clicked.
     */
    private class ListAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            // Rounds up to whole rows, e.g. 7 tags give 7 / 3 + 1 = 3 rows and 6 tags give 2.
            return list.size() % 3 == 0 ? list.size() / 3 : list.size() / 3 + 1;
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
        public boolean isEmpty() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Reused views carry their ViewHolder in the view tag, so lookups and listener setup
            // happen only when a row is first inflated.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = getLayoutInflater().inflate(R.layout.activity_aelect_tag_list_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.tv = (TextView) convertView.findViewById(R.id.tv);
                holder.cb1 = (CheckBox) convertView.findViewById(R.id.btn_obj1);
                holder.cb2 = (CheckBox) convertView.findViewById(R.id.btn_obj2);
                holder.cb3 = (CheckBox) convertView.findViewById(R.id.btn_obj3);
                holder.cb1.setOnClickListener(this);
                holder.cb2.setOnClickListener(this);
                holder.cb3.setOnClickListener(this);
            }

            // Row position p shows list indices 3p, 3p+1 and 3p+2; the header above it appears
            // only if the first tag of the row has isShowText set.
            if (list.get(position * 3).isShowText) {
                holder.tv.setVisibility(View.VISIBLE);
                holder.tv.setText(tagType[list.get(position * 3).type]);
            } else {
                holder.tv.setVisibility(View.GONE);
            }

            holder.cb1.setText(list.get(position * 3).tag);
            holder.cb1.setChecked(list.get(position * 3).isCheck);
            // Binding the MusicTag to the box lets onClick update that tag's isCheck and name
            // without knowing the row.
            holder.cb1.setTag(list.get(position * 3));

            //标签个数不是3的倍数，余1或余2
            if (position * 3 + 1 < list.size()) {
                holder.cb2.setVisibility(View.VISIBLE);
                holder.cb2.setText(list.get(position * 3 + 1).tag);
                holder.cb2.setChecked(list.get(position * 3 + 1).isCheck);
                holder.cb2.setTag(list.get(position * 3 + 1));
                holder.cb2.setClickable(true);
            } else {
                // INVISIBLE rather than GONE keeps the empty slot's width; e.g. with 7 tags row 2
                // shows only index 6, and boxes 2 and 3 are hidden and not clickable.
                holder.cb2.setVisibility(View.INVISIBLE);
                holder.cb2.setClickable(false);
            }
            if (position * 3 + 2 < list.size()) {
                holder.cb3.setVisibility(View.VISIBLE);
                holder.cb3.setText(list.get(position * 3 + 2).tag);
                holder.cb3.setChecked(list.get(position * 3 + 2).isCheck);
                holder.cb3.setTag(list.get(position * 3 + 2));
                holder.cb3.setClickable(true);
            } else {
                holder.cb3.setVisibility(View.INVISIBLE);
                holder.cb3.setClickable(false);
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            CheckBox cb = (CheckBox) v;
            TagBean.MusicTag musicTag = (TagBean.MusicTag) v.getTag();
            // By the time onClick runs the box has already toggled, so isChecked is the new state.
            if (cb.isChecked()) {
                // A seventh check is undone at once and a toast shown, so tags never grows past
                // six.
                if (tags.size() == 6) {
                    cb.setChecked(false);
                    Toast.makeText(getApplicationContext(), R.string.zuiduoxuanze1, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    tags.add(musicTag.tag);
                }
            } else {
                // Removes the first entry equal to this tag's name.
                tags.remove(musicTag.tag);
            }
            setTagSum(tags.size());
            // Stores the state on the bean so a recycled row redraws the box correctly in getView.
            musicTag.isCheck = cb.isChecked();
        }

        private class ViewHolder {
            private TextView tv;
            private CheckBox cb1;
            private CheckBox cb2;
            private CheckBox cb3;
        }
    }

    @Override
    protected String getCloseWarning() {
        return null;
    }

    @Override
    protected int getFragmentContainerId() {
        return 0;
    }
}
